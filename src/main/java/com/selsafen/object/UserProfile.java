/*
 * Holds one user's account and server settings as plain fields with getters and setters and no
 * checks, so each getter returns whatever was last set: null for strings, 0 for ports and false
 * for the flag until then.
 */
package com.selsafen.object;

/**
 * The user's account and server settings, filled by SettingsActivity.getUserProfile.
 */
public class UserProfile {
	private String userName, password, displayName, host, outBound, opCode, realm;
	private int port, outBoundPort;
	private boolean outBoundEnabled;

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getOutBound() { return outBound; }
	public void setOutBound(String outBound) { this.outBound = outBound; }
	public int getOutBoundPort() { return outBoundPort; }
	public void setOutBoundPort(int outBoundPort) { this.outBoundPort = outBoundPort; }
	public String getOpCode() { return opCode; }
	public void setOpCode(String opCode) { this.opCode = opCode; }
	public String getRealm() { return realm; }
	public void setRealm(String realm) { this.realm = realm; }
	/**
	 * setOutBound(boolean) overloads setOutBound(String) but writes a different field,
	 * outBoundEnabled rather than outBound, so the address and the flag change independently.
	 */
	public boolean isOutBound() { return outBoundEnabled; }
	public void setOutBound(boolean outBound) { this.outBoundEnabled = outBound; }
}
