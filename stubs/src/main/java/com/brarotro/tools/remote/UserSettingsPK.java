// Stand-in for the maker's user settings key (com.brarotro.tools.remote): principal and setting name.
package com.brarotro.tools.remote;

import java.io.Serializable;

public class UserSettingsPK implements Serializable {
	private String principal;
	private String settingName;

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getSettingName() {
		return settingName;
	}

	public void setSettingName(String settingName) {
		this.settingName = settingName;
	}
}
