/*
 * An authentication prompt that reports itself as preemptive. When it is given no current
 * credentials for a realm, it first looks up stored ones from the shared auth info manager, then
 * hands whatever it has to the base dialog.
 */
package com.sytalin.dataimport.ui.internal.source.jdbc;

import com.subx.general.data.core.api.auth.AuthInfo;
import com.subx.general.data.core.api.auth.IAuthInfoManager;
import com.subx.general.data.ui.iapi.AuthInfoDialog;

import java.awt.Component;

/**
 * Dialog to check authorization info
 * 
 *
 */
public class CheckAuthInfoDialog extends AuthInfoDialog {

	public CheckAuthInfoDialog(Component parent) {
		super(parent);
	}
	
	public boolean isPreemptive() {
		return true;
	}
	
	@Override
	public AuthInfo getAuthenticationInfo(String realm, AuthInfo currentInfo) {
		if (currentInfo == null) {
			currentInfo = IAuthInfoManager.getInstance().getAuthInfo(realm);
		}
		
		return super.getAuthenticationInfo(realm, currentInfo);
	}

}
