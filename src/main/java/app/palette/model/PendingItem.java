/*
 * Plain Serializable bean for one feed photo, filled through setters. It holds the author and
 * author page, the creation text, a colour text, the pixel size, the aspect ratio, and small,
 * regular and full image URLs. Being Serializable lets a whole item be passed in a Bundle or
 * Intent.
 */
package app.palette.model;

import java.io.Serializable;

/**
 * One photo of the popular feed, also stored as a favourite photo.
 */
public class PendingItem implements Serializable {

    /**
     * Every field starts as null or zero and keeps that value until its setter runs. Nothing here
     * derives one field from another, so aspectRatio is not computed from width and height.
     */
    private String id;
    private String author;
    private String authorPage;
    private String createdAt;
    private String color;
    private int width;
    private int height;
    private float aspectRatio;
    private String smallUrl;
    private String regularUrl;
    private String fullUrl;

    /**
     * The regular size is the one shown and analysed; it carries the width parameter callers
     * rewrite.
     */
    public String getUrl() {
        // Returns regularUrl, so the result is null until setRegularUrl has been called.
        return regularUrl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorPage() {
        return authorPage;
    }

    public void setAuthorPage(String authorPage) {
        this.authorPage = authorPage;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setSmallUrl(String smallUrl) {
        this.smallUrl = smallUrl;
    }

    public void setRegularUrl(String regularUrl) {
        this.regularUrl = regularUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }
}
