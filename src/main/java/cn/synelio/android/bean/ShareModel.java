/*
 * Serializable holder for share content, with a setter for each field. AppUtils.shareContent puts
 * its title and content into a plain-text send intent, uses the title for the chooser, and logs
 * the title link.
 */
package cn.synelio.android.bean;

import java.io.Serializable;

/**
 * 分享内容：标题、正文、图片地址、标题链接
 */
public class ShareModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String content;
	private String imageUrl;
	private String titleUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitleUrl() {
		return titleUrl;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

}
