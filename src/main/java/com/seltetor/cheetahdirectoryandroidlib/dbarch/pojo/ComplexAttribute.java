package com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo;

import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * An attribute with its type's name and category (ComplexHelper rebuilds the table from attribute
 * and attributetype). The favourite flags are set on screen only.
 */
@Entity(tableName = "complex_attribute")
public class ComplexAttribute extends Attribute {

    public String attributeTypeName;
    public String category;

    @Ignore
    public boolean isFavorite;
    @Ignore
    public boolean isEmailFav;
    @Ignore
    public boolean isPhoneFav;
    @Ignore
    public boolean isTextFav;

    public String getAttributeTypeName() {
        return attributeTypeName;
    }

    public void setAttributeTypeName(String attributeTypeName) {
        this.attributeTypeName = attributeTypeName;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The first value (the one shown).
     */
    public String getValue() {
        return value1;
    }

    /**
     * The non-null values joined in order, e.g. "Main St" + "Springfield" → "Main StSpringfield".
     */
    public String getAllValuesConcatenated() {
        StringBuilder sb = new StringBuilder();
        for (String v : getValues()) {
            if (v != null) sb.append(v);
        }
        return sb.toString();
    }

    public boolean hasSameValues(ComplexAttribute other) {
        if (other == null) return false;
        return java.util.Arrays.equals(getValues(), other.getValues());
    }
}
