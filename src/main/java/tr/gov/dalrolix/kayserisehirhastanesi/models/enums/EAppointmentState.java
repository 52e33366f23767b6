/*
 * UNKONWN travels as 0 and CHECKEDIN as 1, so reordering the constants changes their wire meaning.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Check-in state of an appointment (the ordinal is the wire value checkinStatus)
 */
public enum EAppointmentState {
    UNKONWN,
    CHECKEDIN
}
