package com.melvetra.pushcard.entities;

public class Category2 {

    public String id;
    public String title;
    public boolean favorite;

    /**
     * A new category always starts as not favorite.
     */
    public Category2(String id, String title) {
        this.id = id;
        this.title = title;
        this.favorite = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category2 that = (Category2) o;

        // favorite takes part in equals and hashCode, so toggling it changes an instance's place
        // in a hashed set. id and title must be non-null.
        if (favorite != that.favorite) return false;
        if (!id.equals(that.id)) return false;
        return title.equals(that.title);

    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + (favorite ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Category2{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", isFavorite=" + favorite +
                '}';
    }
}
