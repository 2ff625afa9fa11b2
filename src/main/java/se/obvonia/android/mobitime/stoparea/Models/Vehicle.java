package se.obvonia.android.mobitime.stoparea.Models;

/**
 * A vehicle on the map, as the server reports it: its departure ("HH:mm"), position and speed.
 */
public class Vehicle {

    public String id;
    public String line;
    /**
     * Compared as text with the times the map screen asks for, such as "08:10".
     */
    public String deptime;
    public double latitude;
    public double longitude;
    /**
     * In km/h.
     */
    public short speed;

    public Vehicle(String id, String line, String deptime, double latitude, double longitude, short speed) {
        this.id = id;
        this.line = line;
        this.deptime = deptime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }
}
