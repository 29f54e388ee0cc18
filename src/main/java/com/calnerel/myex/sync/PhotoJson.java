/*
 * One photo record in the sync JSON, matched on import by _id and tied to a person through
 * person_id_hash.
 */
package com.calnerel.myex.sync;

public class PhotoJson {
    public Integer _id;
    public String person_id_hash;
    public String image_path;
    public Integer is_main;
    public Integer deleted;
    public Long photo_date_add;
    public Long photo_date_update;
}
