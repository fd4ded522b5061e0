/*
 * Mutable holder for a remote site's name, URL string, id and encryption settings, each with a
 * plain getter and setter and no validation.
 */
package com.velveria.tdlink.ws.model;

public class TeleHealthSystemUrl {

    /**
     * The flag and the key are set independently, so nothing here requires a key when encryption
     * is on. The key array is shared by reference, not copied.
     */
    private boolean mEncryption;
    private byte[] mEncryptionKey;
    private int _mId;
    private String mSiteName;
    private String mUrl;
	public boolean isEncryption() {
		return mEncryption;
	}
	public byte[] getEncryptionKey() {
		return mEncryptionKey;
	}
	public int getId() {
		return _mId;
	}
	public String getSiteName() {
		return mSiteName;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setEncryption(boolean encryption) {
		mEncryption = encryption;
	}
	public void setEncryptionKey(byte[] encryptionKey) {
		mEncryptionKey = encryptionKey;
	}
	public void setId(int _id) {
		this._mId = _id;
	}
	public void setSiteName(String siteName) {
		mSiteName = siteName;
	}
	public void setUrl(String url) {
		mUrl = url;
	}
    
    
}
