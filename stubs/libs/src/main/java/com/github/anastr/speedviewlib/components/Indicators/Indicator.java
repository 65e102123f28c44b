// Stand-in for speedviewlib's Indicator (com.github.anastr.speedviewlib.components.Indicators.Indicator, 1.1.x API); not the library's code.
// Only the names of the needle shapes are used; the stand-in gauges draw every needle as a line.
package com.github.anastr.speedviewlib.components.Indicators;

public final class Indicator {

    private Indicator() {
    }

    /** Needle shapes a speedometer can be given. */
    public enum Indicators {
        LineIndicator
    }
}
