/* Replacement for the AiCare algorithm library's derived masses (see AicareBleConfig). */
package cn.net.aicare;

public class MoreFatData {
    /** Body-fat categories of the American Council on Exercise. */
    public enum FatLevel { ESSENTIAL, ATHLETE, FITNESS, AVERAGE, OBESE }

    private final double standardWeight;
    private final double controlWeight;
    private final double fat;
    private final double removeFatWeight;
    private final double muscleMass;
    private final double protein;
    private final FatLevel fatLevel;

    public MoreFatData(double standardWeight, double controlWeight, double fat, double removeFatWeight,
                       double muscleMass, double protein, FatLevel fatLevel) {
        this.standardWeight = standardWeight;
        this.controlWeight = controlWeight;
        this.fat = fat;
        this.removeFatWeight = removeFatWeight;
        this.muscleMass = muscleMass;
        this.protein = protein;
        this.fatLevel = fatLevel;
    }

    public double getStandardWeight() { return standardWeight; }

    /** Kilograms to gain (positive) or lose (negative) to reach the standard weight. */
    public double getControlWeight() { return controlWeight; }

    public double getFat() { return fat; }

    public double getRemoveFatWeight() { return removeFatWeight; }

    public double getMuscleMass() { return muscleMass; }

    public double getProtein() { return protein; }

    public FatLevel getFatLevel() { return fatLevel; }
}
