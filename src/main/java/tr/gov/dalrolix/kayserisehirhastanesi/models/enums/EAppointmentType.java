/*
 * Three bare list kinds, each carrying no data of its own.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Kind of appointment list
 */
public enum EAppointmentType {
    FUTURE,
    HISTORY,
    LAST
}
