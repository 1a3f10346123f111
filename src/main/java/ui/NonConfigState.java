package ui;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ContactAndProps;

import java.util.List;

import state.FragmentState2;

/**
 * Saved state of the sign-in screens: the code entered and the contacts it matched.
 */
public class NonConfigState extends FragmentState2 {
    public String activationCode;
    public List<ContactAndProps> contactList;
}
