/*
 * Root of the sync JSON: the person limit plus the person, photo and diary arrays.
 */
package com.calnerel.myex.sync;

public class PersonData {
    Integer maxPerson;
    PersonJson[] personJson;
    PhotoJson[] photoJson;
    DiaryJson[] diaryJson;
}
