package com.android.cloudgame.utils.AdrenoGpu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Takes one snapshot of Adreno GPU state from sysfs at construction; the values never refresh, so
 * build a new instance for a fresh reading.
 */
public class AdrenoGpuStat {
    private static final String TAG = "AdrenoGpuStat";

    private static final String GPU_CLK_PATH = "/sys/class/kgsl/kgsl-3d0/gpuclk";
    private static final String GPU_GOVERNOR_PATH =
            "/sys/class/kgsl/kgsl-3d0/devfreq/governor";
    private static final String GPU_USAGE_PATH =
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage";
    // thermal zone numbers depend on the SoC
    private static final String TEMP_S0_PATH =
            "/sys/class/thermal/thermal_zone15/temp";
    private static final String TEMP_S1_PATH =
            "/sys/class/thermal/thermal_zone24/temp";

    private long   gpuFrequency;
    private String governor;
    private long   gpuUsage;
    private double tempS0;
    private double tempS1;

    public AdrenoGpuStat() {
        // Each read falls back to "0" on an I/O error, so a missing node gives 0 rather than an
        // exception; a non-numeric first line still throws NumberFormatException.
        this.gpuFrequency = readGpuFrequency();
        this.governor  = readGovernor();
        this.gpuUsage     = readGpuUsage();
        this.tempS0       = readTemperature(TEMP_S0_PATH);
        this.tempS1       = readTemperature(TEMP_S1_PATH);
    }

    /**
     * Override toString()
     */
    @Override
    public String toString() {
        return "AdrenoGpuStat {" +
               "GPU Frequency='" + gpuFrequency + ", " +
               "Governor='" + governor + ", " +
               "GPU Usage='" + gpuUsage + ", " +
               "tempS0='" + tempS0 + ", " +
               "tempS1='" + tempS1 +
               '}';
    }

    //----------------------------------------------------------------------------------
    // Getters  property
    //----------------------------------------------------------------------------------
    public long   getGpuFrequency()    { return gpuFrequency; }
    public String getGovernor(){ return governor; }
    public long   getGpuUsage()        { return gpuUsage; }
    public double getTempGpuS0()       { return tempS0; }
    public double getTempGpuS1()       { return tempS1; }

    /**
     * Read GPU Frequency
     * Return: long type of GPU Frequency Clock
     */
    private long readGpuFrequency() {
        String gpuFreValue = readFile(GPU_CLK_PATH);
        // Throws if the node holds anything but a bare integer; if the file is empty, readLine
        // returns null and parseLong throws as well.
        return Long.parseLong(gpuFreValue);
    }

    /**
     * Read GPU Governor
     * Return: String type of GPU Governor
     */
    private String readGovernor() {
        return readFile(GPU_GOVERNOR_PATH);
    }

    /**
     * Read GPU Usage
     * Return: long type of GPU load
     */
    private long readGpuUsage() {
        String gpuUsageValue = readFile(GPU_USAGE_PATH);
        // Strips every non-digit before parsing, so "37 %" becomes 37; a line with no digits
        // becomes "" and parseLong throws.
        return Long.parseLong(gpuUsageValue.replaceAll("[^0-9]", ""));
    }

    /**
     * Read Temperature
     * Return: double type of temperature value by calibrated
     */
    private double readTemperature(String tempPath) {
        // A failed read returns "0", which parses as 0.0 degrees.
        String tempValueStr = readFile(tempPath);
        // raw value is in thousandths of a degree
        return Double.parseDouble(tempValueStr) / 1000.0;
    }

    /**
     * Read file based on Path
     * return: String from the File
     */
    private String readFile(String filePath) {
        // Only the first line is used; an empty file yields null, not "0".
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            return br.readLine();  // read only the first line
        } catch (IOException e) {
            System.err.println("Error reading file: " + filePath);
            e.printStackTrace();
            return "0";  // default to 0 if error occurs
        }
    }
}
