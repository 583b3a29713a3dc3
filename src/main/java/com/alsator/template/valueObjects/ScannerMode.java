package com.alsator.template.valueObjects;

/**
 * QR scanner mode: a regular scan or a seller scan.
 */
public enum ScannerMode
{
    /**
     * Declaration order fixes ordinal(), so new modes go at the end.
     */
    Regular,
    Seller
}
