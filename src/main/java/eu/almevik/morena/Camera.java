package eu.almevik.morena;

/**
 * Interface for cameras
 * 
 */
public interface Camera extends Device {

}
