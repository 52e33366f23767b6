/*
 * Two delivery channels as bare constants with no fields.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Channel through which a password reminder is sent
 */
public enum EContactType {
    SMS,
    EMAIL
}
