/*
 * Names the write style chosen for a module's data service.
 */
package com.melrelix.modulekit.enums;

/**
 * How a connected module takes data: Once in one write, Dis in packets; UnSopport before a usable
 * service is found.
 */
public enum ServiceEnum {
    Once,
    Dis,
    UnSopport
}
