package com.microtechmd.cgat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Small working replacement for the CGM analytics library (com.microtechmd.cgat), which no registry
 * serves. Input: one row a day of 288 five-minute slots in mmol/L; a slot of 0 or NaN holds no
 * reading. Period results list one entry a day, then one for the whole period last.
 */
public class CGA {
    private final double[][] days;

    public CGA(double[][] glucose, boolean mgdl) {
        days = new double[glucose.length][];
        for (int d = 0; d < glucose.length; d++) {
            days[d] = new double[glucose[d].length];
            for (int i = 0; i < glucose[d].length; i++) {
                double v = glucose[d][i];
                days[d][i] = (v > 0 && !Double.isNaN(v)) ? (mgdl ? v / 18.0 : v) : Double.NaN;
            }
        }
    }

    private static double[] valid(double[] row) {
        return Arrays.stream(row).filter(v -> !Double.isNaN(v)).toArray();
    }

    private double[] all() {
        List<Double> out = new ArrayList<>();
        for (double[] row : days) for (double v : valid(row)) out.add(v);
        return out.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static double mean(double[] values) {
        return values.length == 0 ? Double.NaN : Arrays.stream(values).sum() / values.length;
    }

    /** Mean glucose of each day, then of the whole period. */
    public double[] getPeriodMBG() {
        double[] out = new double[days.length + 1];
        for (int d = 0; d < days.length; d++) out[d] = mean(valid(days[d]));
        out[days.length] = mean(all());
        return out;
    }

    /** Estimated HbA1c (%) from the period's mean glucose: (mg/dL + 46.7) / 28.7. */
    public double getHBA1C() {
        return (mean(all()) * 18.0 + 46.7) / 28.7;
    }

    /** Percent of readings in each band [edge i, edge i+1), a row a day and the period last. */
    public double[][] getPeriodPT(double[] edges) {
        double[][] out = new double[days.length + 1][];
        for (int d = 0; d <= days.length; d++) {
            double[] values = d < days.length ? valid(days[d]) : all();
            double[] row = new double[edges.length - 1];
            for (double v : values) {
                for (int b = 0; b < row.length; b++) {
                    if (v >= edges[b] && (v < edges[b + 1] || b == row.length - 1 && v <= edges[b + 1])) {
                        row[b]++;
                        break;
                    }
                }
            }
            for (int b = 0; b < row.length; b++) row[b] = values.length == 0 ? 0 : row[b] * 100.0 / values.length;
            out[d] = row;
        }
        return out;
    }

    /** Low blood glucose index (Kovatchev) over the whole period. */
    public double getLBGI() {
        double[] values = all();
        if (values.length == 0) return 0;
        double sum = 0;
        for (double v : values) {
            double f = 1.509 * (Math.pow(Math.log(v * 18.0), 1.084) - 5.381);
            if (f < 0) sum += 10 * f * f;
        }
        return sum / values.length;
    }

    /** The given percentile of each slot over the days, NaN for a slot no day has. */
    public double[] getDailyTrendPrctile(double percentile) {
        int slots = days.length == 0 ? 0 : days[0].length;
        double[] out = new double[slots];
        for (int i = 0; i < slots; i++) {
            List<Double> column = new ArrayList<>();
            for (double[] row : days) if (!Double.isNaN(row[i])) column.add(row[i]);
            if (column.isEmpty()) {
                out[i] = Double.NaN;
                continue;
            }
            double[] sorted = column.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            double rank = percentile / 100.0 * (sorted.length - 1);
            int lo = (int) Math.floor(rank);
            int hi = Math.min(lo + 1, sorted.length - 1);
            out[i] = sorted[lo] + (sorted[hi] - sorted[lo]) * (rank - lo);
        }
        return out;
    }
}
