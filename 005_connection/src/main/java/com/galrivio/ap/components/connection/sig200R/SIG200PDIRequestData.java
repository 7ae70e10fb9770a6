package com.galrivio.ap.components.connection.sig200R;

/**
 * data part of the request to read/write process data on SIG200 device
 * 
 */
public class SIG200PDIRequestData {

	/**
	 * Body of the request forwarded to url; readProcessData fills it with the device request as a
	 * JSON string.
	 */
	private String content;
	/**
	 * readProcessData always sets this to true for its read requests.
	 */
	private boolean isPost;
	private String url;

	/**
	 * @return {@link SIG200PDIRequestData#content}
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return {@link SIG200PDIRequestData#isPost}
	 */
	public boolean getIsPost() {
		return isPost;
	}

	/**
	 * @return {@link SIG200PDIRequestData#url}
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param content
	 *            for {@link SIG200PDIRequestData#content}
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @param isPost
	 *            for {@link SIG200PDIRequestData#isPost}
	 */
	public void setIsPost(boolean isPost) {
		this.isPost = isPost;
	}

	/**
	 * @param url
	 *            for {@link SIG200PDIRequestData#url}
	 */
	public void setUrl(String url) {
		this.url = url;
	}

}
