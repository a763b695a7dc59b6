package eu.almevik.morena;

/**
 * Generic Camera interface.
 *
 */
public interface Camera extends Device
{
}
