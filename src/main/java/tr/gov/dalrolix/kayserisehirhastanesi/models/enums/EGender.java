/*
 * MALE is index 0, FEMALE 1 and UNKNOWN 2 in R.array.gender.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Gender of a subscriber (UNKNOWN stays last: the ordinals index R.array.gender)
 */
public enum EGender {
    MALE,
    FEMALE,
    UNKNOWN
}
