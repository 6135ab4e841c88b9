/*
 * Grants roles to the platform user who belongs to a registered expert record. auth finds at most
 * one bos_user whose phone or email equals the record's telephone. It picks an organization, taken
 * from the record or from the current user's permitted organizations. It then calls userAssignRole
 * twice: first with the user's current roles and flag false, then with a fixed role plus the
 * expertrole system parameter roles and flag true. The outcome is returned in a map with "succed"
 * and "message" keys, which doExecute checks before throwing.
 */
package kd.scm.src.opplugin.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SrcExpertUserAuthAction extends SrcPurDataHandleAction {

	@Override
	public void doExecute() {
		// Assigns the inherited resultMap field rather than a local, so the outcome stays on the
		// action after this call; throwException runs only when "succed" is false.
		resultMap = this.auth();
		if (!(Boolean) resultMap.get("succed")) {
			this.throwException();
		}
	}

	public Map<String, Object> auth() {
		return this.auth(this.getSourceData());
	}

	public Map<String, Object> auth(DynamicObject regExpertObj) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		resultMap.put("message", "");
		String phone = regExpertObj.getString("telephone");
		QFilter qFilter = null;
		if (!phone.trim().isEmpty()) {
			// The same telephone string is matched against both the phone and email columns, so
			// either kind of value on the record can locate the user.
			qFilter = new QFilter("phone", "=", phone).or(new QFilter("email", "=", phone));
		}

		List<Long> bosUserPkIds = new ArrayList<>(1);
		// 无手机号时不查询，避免匹配到任意用户
		if (qFilter != null) {
			// Reads at most one row ordered by id, so when several users match, only the first in
			// id order is granted roles.
			DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "bos_user", "id,enable",
					new QFilter[] { qFilter }, "id", 1);
			try (dataSet) {
				dataSet.forEach(row -> {
					bosUserPkIds.add(row.getLong("id"));
				});
			}
		}

		if (!bosUserPkIds.isEmpty()) {
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
			DynamicObject org = regExpertObj.getDynamicObject("org");
			// The organization is chosen in this order: the record's org; else the root org when
			// the current user has all-org permission or no permitted orgs; else the first
			// permitted org. For example, permitted orgs [101, 205] give 101.
			Long rootOrgId = null;
			HasPermOrgResult hasPermOrgResult = PermissionServiceHelper
					.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
			if (org != null) {
				rootOrgId = org.getLong("id");
			} else {
				if (hasPermOrgResult.hasAllOrgPerm()) {
					rootOrgId = OrgUnitServiceHelper.getRootOrgId();
					BizLog.log(
							String.format(ResManager.loadKDString("根组织1：%s", "SrcExpertUserAuthAction_10", "scm-src-opplugin"),
									rootOrgId));
				} else {
					List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
					if (hasPermOrgs.isEmpty()) {
						rootOrgId = OrgUnitServiceHelper.getRootOrgId();
						BizLog.log(
								String.format(ResManager.loadKDString("根组织2：", "SrcExpertUserAuthAction_1", "scm-src-opplugin"),
										rootOrgId));
					} else {
						rootOrgId = hasPermOrgs.get(0);
						BizLog.log(
								String.format(ResManager.loadKDString("根组织3：", "SrcExpertUserAuthAction_2", "scm-src-opplugin"),
										rootOrgId));
					}
				}
			}
			// 先移除用户现有角色
			LicenseServiceHelper.syncUserGroup(bosUserPkIds.get(0));
			// The user's present role numbers are grouped under the chosen org and sent with flag
			// false; the success and failure logs describe this call as removing administrator
			// roles.
			Map<Long, List<String>> assignInfo = new HashMap<>(1);
			List<String> roleList = new ArrayList<>();
			Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(bosUserPkIds.get(0));
			if(!CollectionUtils.isEmpty(rolesByUser)){
				roleList.addAll(rolesByUser);
			}
			assignInfo.put(rootOrgId, roleList);
			boolean removeAdminRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo, null,false);
			if(removeAdminRole){
				BizLog.log(ResManager.loadKDString("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）成功。",
								"SrcExpertUserAuthAction_3", "scm-src-opplugin"));
			}else{
				BizLog.log(ResManager.loadKDString("注册资料审批，删除用户管理员角色和供应商管理员角色（未启用协同）失败。",
								"SrcExpertUserAuthAction_4", "scm-src-opplugin"));
			}
			// Both collections are reused for the grant, so they must be cleared or the roles from
			// the first call would be sent again.
			roleList.clear();
			assignInfo.clear();
			roleList.add("3OBJSGRGIT1X");
			roleList.addAll(this.getUserRole("srcregexpert"));
			// Drops duplicates while keeping first-seen order, so a parameter list that repeats
			// the fixed role still yields it once, at the front.
			roleList = roleList.stream().distinct().collect(Collectors.toList());
			assignInfo.put(rootOrgId, roleList);
			Map<Long, Boolean> orgInfo = new HashMap<>(1);
			String ctrlStrategy = regExpertObj.getString("ctrlstrategy");
			// Control strategy 5 or 6 maps the org to true, and 1, 2 or 7 map it to false; any
			// other value, or null, leaves orgInfo empty.
			if ("5".equals(ctrlStrategy) || "6".equals(ctrlStrategy)) {
				orgInfo.put(rootOrgId, Boolean.TRUE);
			} else if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy) || "7".equals(ctrlStrategy)) {
				orgInfo.put(rootOrgId, Boolean.FALSE);
			}

			BizLog.log(String.format(
					ResManager.loadKDString("用户id%1$s根组织：%2$s", "SrcExpertUserAuthAction_11", "scm-src-opplugin"),
					bosUserPkIds, rootOrgId));
			boolean assignRole = PermissionServiceHelper.userAssignRole(bosUserPkIds.get(0), "bos_org", assignInfo,
					orgInfo, true);
			if (assignRole) {
				BizLog.log(ResManager.loadKDString("用户角色授权成功。", "SrcExpertUserAuthAction_7", "scm-src-opplugin"));
				resultMap.put("message", "");
				return resultMap;
			} else {
				BizLog.log(ResManager.loadKDString("用户角色授权失败。", "SrcExpertUserAuthAction_8", "scm-src-opplugin"));
				resultMap.put("succed", Boolean.FALSE);
				resultMap.put("message",
						ResManager.loadKDString("用户角色授权失败。", "SrcExpertUserAuthAction_8", "scm-src-opplugin"));
				return resultMap;
			}
		}

		// Reached only when no user id was found, either because telephone was blank or because no
		// bos_user matched.
		BizLog.log(ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrcExpertUserAuthAction_9", "scm-src-opplugin"));
		resultMap.put("succed", Boolean.FALSE);
		resultMap.put("message", ResManager.loadKDString("用户角色授权失败，组织获取失败或者用户创建失败。", "SrcExpertUserAuthAction_9", "scm-src-opplugin"));
		return resultMap;
	}

	/**
	 * Returns whatever getSysSrmRoleParam reads for the expertrole key.
	 */
	public List<String> getUserRole(String type) {

		List<String> roleList = new ArrayList<>();
		//从系统参数中获取专家角色集合
		roleList = getSysSrmRoleParam("expertrole");
		return roleList;
	}

	public List<String> getSysSrmRoleParam(String paramKey){
		ArrayList<String> roleList = new ArrayList<>(12);
		try {
			AppParam appParam = new AppParam();
			appParam.setViewType("15");
			appParam.setAppId("0DUM2+6E41IA");
			// Parameters are loaded from cache for the root org, not the expert's org.
			appParam.setOrgId(OrgUnitServiceHelper.getRootOrgId());

			Map<String, Object> systemMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

			//参数值可能是多选基础资料集合，也可能是Map列表
			Object roleParamValue = systemMap.get(paramKey);
			if (Objects.nonNull(roleParamValue)) {

				if (roleParamValue instanceof MulBasedataDynamicObjectCollection) {
					MulBasedataDynamicObjectCollection roleCollection = (MulBasedataDynamicObjectCollection) roleParamValue;
					for (DynamicObject dynamicObject : roleCollection) {
						// For the collection shape, the role id is read from the fbasedataid_id
						// property; rows without it are skipped.
						Object fbasedataid_id = dynamicObject.get("fbasedataid_id");
						if (Objects.nonNull(fbasedataid_id)) {
							roleList.add(fbasedataid_id.toString());
						}
					}
				}

				// For the map-list shape, each element's fbasedataid must itself be a map, and its
				// id entry becomes the role string.
				if (roleParamValue instanceof ArrayList) {
					ArrayList<LinkedHashMap<String, Object>> roleMapList = (ArrayList<LinkedHashMap<String, Object>>) roleParamValue;
					for (LinkedHashMap<String, Object> roleMap : roleMapList) {
						Object fbasedataid = roleMap.get("fbasedataid");
						if (Objects.nonNull(fbasedataid) && fbasedataid instanceof LinkedHashMap) {
							LinkedHashMap<String, Object> fbasedata = (LinkedHashMap<String, Object>) fbasedataid;
							Object id = fbasedata.get("id");
							if (Objects.nonNull(id)) {
								roleList.add(id.toString());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			BizLog.log("getSysSrmRoleParam is fail e:"+e.getMessage());
			// Any exception returns the roles gathered so far, possibly none, instead of failing
			// the grant.
			return roleList;
		}
		BizLog.log("sysParam roles is "+roleList.toString());
		return roleList;
	}
}
