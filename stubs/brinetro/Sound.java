// Stand-in for the host CAD program's sound player: no audio here, the sound's name is printed.
package brinetro;

/**
 * Plays the program's sounds.
 */
public class Sound {
    /** Prints the name of the sound that would play. */
    public static void playSound(String name) {
        System.out.println("Sound: " + name);
    }
}
