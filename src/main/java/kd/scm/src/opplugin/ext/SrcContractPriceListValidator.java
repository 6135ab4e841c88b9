package kd.scm.src.opplugin.ext;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The base of the checks the contract price-list operation (SrcContractPriceListOp) adds; the checks are
 * registered under this class's simple name, and none is added when none is.
 */
public abstract class SrcContractPriceListValidator extends AbstractValidator {
}
