/*
 * Five bare constants with no fields or behaviour of their own.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * State of a subscriber account
 */
public enum EAccountState {
    ACTIVE,
    PENDING,
    PASSCHANGED,
    EXPIRED,
    DELETED
}
