/*
 * Small working replacement for the AiCare body-composition algorithm library (not served by any
 * registry). Gender 1 is male, any other value female; height in cm, weight in kg, impedance in
 * ohms (0: not measured). Published formulas:
 *   fat-free mass   Sun et al. 2003 (Am J Clin Nutr 77:331): men -10.68 + 0.65 H²/R + 0.26 W + 0.02 R,
 *                   women -9.53 + 0.69 H²/R + 0.17 W + 0.02 R
 *   body fat        (W - FFM) / W; without impedance Deurenberg et al. 1991: 1.2 BMI + 0.23 age - 10.8 sex - 5.4
 *   body water      Sun et al. 2003: men 1.203 + 0.449 H²/R + 0.176 W, women 3.747 + 0.450 H²/R + 0.113 W
 *   skeletal muscle Janssen et al. 2000: 0.401 H²/R + 3.825 sex - 0.071 age + 5.102
 *   bone mineral    6.8 % of fat-free mass; protein: fat-free mass less water and mineral
 *   BMR             Katch-McArdle: 370 + 21.6 FFM; metabolic age: the age at which the
 *                   Mifflin-St Jeor BMR equals it
 *   fat levels      American Council on Exercise categories; standard weight at BMI 22
 * Subcutaneous fat is taken as nine tenths of body fat and the visceral level as the visceral
 * tenth of the fat mass in kilograms. Values that need impedance are 0 without it.
 */
package cn.net.aicare.modulelibrary.module.utils;

import cn.net.aicare.MoreFatData;
import cn.net.aicare.algorithmutil.BodyFatData;

public final class AicareBleConfig {
    private static final double MINERAL_SHARE_OF_FFM = 0.068;
    private static final double STANDARD_BMI = 22;

    private AicareBleConfig() {}

    public static BodyFatData getBodyFatData(int algorithm, int gender, int age, double weight, int height, int impedance) {
        if (height <= 0 || weight <= 0) {
            throw new IllegalArgumentException("Height and weight must be positive: " + height + " cm, " + weight + " kg");
        }
        boolean male = gender == 1;
        double sex = male ? 1 : 0;
        double meters = height / 100.0;
        double bmi = weight / (meters * meters);
        double bfr;
        double ffm;
        double water = 0;
        double muscle = 0;
        if (impedance > 0) {
            double index = (double) height * height / impedance;
            ffm = male ? -10.68 + 0.65 * index + 0.26 * weight + 0.02 * impedance
                    : -9.53 + 0.69 * index + 0.17 * weight + 0.02 * impedance;
            bfr = (weight - ffm) / weight * 100;
            water = male ? 1.203 + 0.449 * index + 0.176 * weight : 3.747 + 0.450 * index + 0.113 * weight;
            muscle = 0.401 * index + 3.825 * sex - 0.071 * age + 5.102;
        } else {
            bfr = 1.2 * bmi + 0.23 * age - 10.8 * sex - 5.4;
            ffm = weight * (1 - bfr / 100);
        }
        double bone = impedance > 0 ? MINERAL_SHARE_OF_FFM * ffm : 0;
        double protein = impedance > 0 ? ffm - water - bone : 0;
        int bmr = (int) Math.round(370 + 21.6 * ffm);
        int bodyAge = (int) Math.round((10 * weight + 6.25 * height + (male ? 5 : -161) - bmr) / 5);
        double fatMass = weight * bfr / 100;
        return new BodyFatData(round(bmi), round(bfr), round(bfr * 0.9), (int) Math.round(fatMass * 0.1),
                round(muscle / weight * 100), bmr, round(bone), round(water / weight * 100), bodyAge,
                round(protein / weight * 100));
    }

    public static MoreFatData getMoreFatData(int gender, int height, double weight, double bfr, double rom, double pp) {
        double meters = height / 100.0;
        double standard = STANDARD_BMI * meters * meters;
        double fat = weight * bfr / 100;
        return new MoreFatData(round(standard), round(standard - weight), round(fat), round(weight - fat),
                round(weight * rom / 100), round(weight * pp / 100), fatLevel(gender == 1, bfr));
    }

    private static MoreFatData.FatLevel fatLevel(boolean male, double bfr) {
        double[] limits = male ? new double[] {6, 14, 18, 25} : new double[] {14, 21, 25, 32};
        MoreFatData.FatLevel[] levels = MoreFatData.FatLevel.values();
        for (int i = 0; i < limits.length; i++) {
            if (bfr < limits[i]) {
                return levels[i];
            }
        }
        return MoreFatData.FatLevel.OBESE;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }
}
