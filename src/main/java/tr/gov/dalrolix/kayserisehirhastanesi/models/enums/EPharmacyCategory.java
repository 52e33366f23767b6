/*
 * Two bare category constants, used with their names as they stand.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.enums;

/**
 * Pharmacy category of the locationbox service
 */
public enum EPharmacyCategory {
    ECZANE,
    PHARMACYONDUTY
}
