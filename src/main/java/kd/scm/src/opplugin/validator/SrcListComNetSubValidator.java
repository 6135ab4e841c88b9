/*
 * Runs only for the submit operation and adds an error for each bill whose entryentity has no row
 * whose result equals ResultStatusEnums.WIN's value; other operation keys pass without checks.
 * checkNumWinSupplier does the winner count, and numisEmpty scans winning rows for an orderratio
 * equal to zero.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pds.common.enums.ResultStatusEnums;

/**
 * 项目交易-组件清单提交校验器
 *
 */
public class SrcListComNetSubValidator extends AbstractValidator {
	
	/**
	 * 数据校验
	 */
	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		switch (operateKey) {
			// 提交
			case "submit" :
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					// A bill with no row whose result is "1" gets an error.
					Boolean checkNumWinSupplier = this.checkNumWinSupplier(dataEntity);
					if(!checkNumWinSupplier){
						this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("至少有一个中标供应商。", "SrcListComNetSubValidator_0", "scm-src-opplugin", new Object[0]));
						// After an error the loop moves on to the next bill, so each bill gets at
						// most this one message.
						continue;
					}
					Boolean numisEmpty = this.numisEmpty(dataEntity);
					if(numisEmpty){
					}
				}
				break;
			default :
				break;
		}
	}
	
	/**
	 * 判断是否存在中标供应商
	 * @param dataEntity
	 * @return
	 */
	private Boolean checkNumWinSupplier(DynamicObject dataEntity){
		Boolean flag = true;
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		// StringUtils.equals treats a null result as not matching, so rows without a result never
		// count as winners.
		long count = entryEntity.stream().filter(e -> StringUtils.equals(e.getString("result"), ResultStatusEnums.WIN.getValue())).count();
		if(count == 0){
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 判断中标供应商的分配比例是否为0{flag:true:存在比例为0的中标行}
	 * @param dataEntity
	 * @return
	 */
	private Boolean numisEmpty(DynamicObject dataEntity){
		boolean flag = false;
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
		for (DynamicObject entity : entryEntity) {
			if(ResultStatusEnums.WIN.getValue().equals(entity.getString("result"))){
				// compareTo ignores scale, so a ratio of 0.00 counts as zero; the scan stops at
				// the first such winning row.
				if(entity.getBigDecimal("orderratio").compareTo(BigDecimal.ZERO) == 0){
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

}
