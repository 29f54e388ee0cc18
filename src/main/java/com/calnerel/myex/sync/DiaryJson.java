/*
 * Data holder for one diary entry in the sync JSON, keyed by _id and linked to a person through
 * person_id_hash.
 */
package com.calnerel.myex.sync;

public class DiaryJson {
    public Integer _id;
    public String person_id_hash;

    public String diary_title;
    public String diary_text;

    public Long diary_date;
    public Long diary_date_add;
    public Long diary_date_update;

    public Integer deleted;
}
