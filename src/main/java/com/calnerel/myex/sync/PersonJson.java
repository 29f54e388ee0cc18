/*
 * One person record in the sync JSON. All times are Long numbers, and the dates default to -1 for
 * no value.
 */
package com.calnerel.myex.sync;

public class PersonJson {
    public String person_id_hash;
    public String name;
    public String name_normalized;
    public String sname;
    public String city;
    public String comment;

    /**
     * Gson keeps these -1 defaults when the JSON lacks the field.
     */
    public Long meet_form = -1L;
    public Long meet_to = -1L;
    public Long birth_date = -1L;
    public Integer birth_date_only_year;

    public Integer at_the_moment;

    public String main_img;
    public Integer main_img_id;

    public Long person_date_add;
    public Long person_date_update;

    public Integer deleted;
    public Integer accountId;

}
