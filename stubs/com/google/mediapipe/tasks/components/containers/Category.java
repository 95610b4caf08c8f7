/* Stand-in for MediaPipe's Category (MediaPipe tasks are not served): a named score, e.g. a blendshape. */
package com.google.mediapipe.tasks.components.containers;

public class Category {
    private final String categoryName;
    private final float score;

    private Category(String categoryName, float score) {
        this.categoryName = categoryName;
        this.score = score;
    }

    public static Category create(float score, String categoryName) {
        return new Category(categoryName, score);
    }

    public String categoryName() { return categoryName; }

    public float score() { return score; }
}
