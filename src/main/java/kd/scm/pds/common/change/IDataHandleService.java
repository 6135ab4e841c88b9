/*
 * Extension hook that is given the HandleEvent of a change, with its bill, parameters and log
 * list, so it can act on it further.
 */
package kd.scm.pds.common.change;

import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * An extension run after a data change has been applied, registered under
 * {@code IDataHandleService_<template number>} (and {@code ..._afterTX} for the part inside the transaction).
 */
public interface IDataHandleService extends IExtendPlugin {

    void handle(HandleEvent event);
}
