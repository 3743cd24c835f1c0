/*
 * A plain holder for one recommendation, filled through setters and read by RecommendListAdapter:
 * the three texts label the row, resId is the cover drawable, and url goes to Utils.mKey on a tap.
 */
package ai.hij.speechhd.model;

/**
 * One recommendation of the main screen: a cover, three lines of text and the address it opens.
 */
public class RecommendModel {
    private String actionText1;
    private String actionText2;
    private String actionText3;
    /**
     * A drawable resource id, 0 until set; the adapter passes it straight to setImageResource.
     */
    private int resId;
    private String url;

    public String getActionText1() {
        return actionText1;
    }

    public void setActionText1(String actionText1) {
        this.actionText1 = actionText1;
    }

    public String getActionText2() {
        return actionText2;
    }

    public void setActionText2(String actionText2) {
        this.actionText2 = actionText2;
    }

    public String getActionText3() {
        return actionText3;
    }

    public void setActionText3(String actionText3) {
        this.actionText3 = actionText3;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
