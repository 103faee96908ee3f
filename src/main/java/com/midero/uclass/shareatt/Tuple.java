/*
 * Mutable pair of two public int fields, p and v, each 0 until assigned, with no methods.
 */
package com.midero.uclass.shareatt;

public class Tuple {
    public int p;
    public int v;
}
