/*
 * Wraps a list of recruits in a public, mutable field set by the constructor.
 */
package app.model.contact;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit;

import java.util.List;

public class RecruitList {
    public List<Recruit> recruits;

    public RecruitList(List<Recruit> recruits) {
        this.recruits = recruits;
    }
}
