/*
 * Progress payload for a remote asset, adding its URL, total size and optional string data to the
 * progress value.
 */
package norrolio.gameconsole.common;

public class RemoteAssetProgressEventArgs extends ProgressEventArgs{
	
	public RemoteAssetProgressEventArgs(String url, int progress, float totalSize) {
		super(progress);
		this.mUrl = url;
		this.mTotalSize = totalSize;
	}
	
	public RemoteAssetProgressEventArgs(String url, String data, int progress, float totalSize) {
		super(progress);
		this.mData = data;
		this.mUrl = url;
		this.mTotalSize = totalSize;
	}
	
	public String getData() {
		return this.mData ;
	}
	
	public String getUrl() {
		return this.mUrl;
	}
	
	public float getTotalSize() {
		return this.mTotalSize;
	}
	
	/**
	 * Stays null unless the four-argument constructor supplies data.
	 */
	private String mData = null;
	private String mUrl;   
	private float mTotalSize;	

}
