package attributes;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;

import java.util.List;

/**
 * A contact's attributes of one category (phone, email, social, address, ...).
 */
public class AttributeContainer {
    public String category;
    public List<ComplexAttribute> attributes;

    public AttributeContainer(String category, List<ComplexAttribute> attributes) {
        this.category = category;
        this.attributes = attributes;
    }
}
