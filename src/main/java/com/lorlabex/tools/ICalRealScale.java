/*
 * Splits scaling into computing the factor, reading the current one, and converting design sizes.
 */
package com.lorlabex.tools;

/**
 * A view that sizes its parts from a design size times a scale for the current screen.
 */
public interface ICalRealScale {

    float calculateScale();

    float currentScale();

    int realSize(float defaultSize);

    float realSizeF(float defaultSize);
}
