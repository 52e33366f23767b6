/*
 * START travels as ordinal 0 and STOP as 1 in the extra.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Command sent to the navigation service (the ordinal is the intent extra)
 */
public enum EServiceCommand {
    START,
    STOP
}
