package velvavik.com.fatweb.stteresa.DataObjects;

import com.pchmn.materialchips.model.ChipInterface;

/**
 * A recipient in NewMessageActivity's chips input: the name shown, and the user's or class's id as info.
 */
public class ContactChip implements ChipInterface {

    private String label;
    private String info;

    public ContactChip(String label, String info) {
        this.label = label;
        this.info = info;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getInfo() {
        return info;
    }
}
