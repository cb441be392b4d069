/*
 * One parsed .dat line, kept as six display strings for a playback second.
 */
package com.belroria.app.slawear;

import java.io.Serializable;

public class RecInfo implements Serializable {
    public String timestamp, lat, lon, roadName, speed, speedUnit;

    private static final long serialVersionUID = 1L;
}
