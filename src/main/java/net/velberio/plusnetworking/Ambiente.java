/*
 * Three fixed environments; values() returns them as Test, Stage, Prod.
 */
package net.velberio.plusnetworking;

/**
 * The environment whose base address PlusNetworking posts to.
 */
public enum Ambiente {
    Test,
    Stage,
    Prod
}
