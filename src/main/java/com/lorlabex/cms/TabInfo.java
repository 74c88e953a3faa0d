/*
 * Keeps per-tab state for the notice board: the path is fixed when the tab is made, while the
 * article id and extend value are overwritten on each open request and stay null until first set;
 * the red dot starts false.
 */
package com.lorlabex.cms;

/**
 * One tab of the notice board: its page path, the article and extend value of the current open
 * request, and its red dot.
 */
public class TabInfo {
    private final String path;
    private String articleId;
    private String extend;
    private boolean hasRedDot;

    public TabInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public boolean isHasRedDot() {
        return hasRedDot;
    }

    public void setHasRedDot(boolean hasRedDot) {
        this.hasRedDot = hasRedDot;
    }
}
