package com.zentarel.dental.items;

/**
 * Special items that contain a title, content and a file extension
 */
public class SpecialItem {
    private int itemID = 0;
    private String title = "";
    private String content = "";
    private String fileExt = "";
    private String link = "";
    /**
     * Neither constructor sets this, so it reads 0 until setMenuID is called.
     */
    private int menuID;

    /**
     * Without a link argument, link stays "" and not null.
     */
    public SpecialItem(int itemID, String title, String content, String fileExt) {
        this.itemID = itemID;
        this.title = title;
        this.content = content;
        this.fileExt = fileExt;
    }

    public SpecialItem(int itemID, String title, String content, String fileExt, String link) {
        this.itemID = itemID;
        this.title = title;
        this.content = content;
        this.fileExt = fileExt;
        this.link = link;
    }

    public int getID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getLink() { return link; }
    
    public String getFileExt() {
        return fileExt;
    }
    
    public int getMenuID() {
        return menuID;
    }

    public void setMenuID(int menuID) {
        this.menuID = menuID;
    }
}
