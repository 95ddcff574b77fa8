package brinetro;

import buoy.widget.BFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The tube stock a part can be cut from: an id, a name, the outer diameter and the wall. The list
 * is materials.csv in the settings folder, or where there is none, the list that ships with the
 * program.
 */
public class PhysicalMaterial {
    private Vector<MaterialContainer> materials = new Vector<>();

    /**
     * One tube stock.
     */
    public static class MaterialContainer {
        public int id;
        public String name;
        public double od;
        public double wall;
    }

    /**
     * The materials of window's scene; parent is the frame the host's material editor opens over.
     */
    public PhysicalMaterial(BFrame parent, ADSWindow window, Scene scene) {
    }

    /**
     * Reads the lines id,name,od,wall of materials.csv in the settings folder, or of the shipped
     * list when the settings folder has none.
     */
    public void loadMaterials() {
        File file = new File(FileSystem.getSettingsPath(), "materials.csv");
        materials = new Vector<>();
        try (InputStream input = file.exists() ? new FileInputStream(file)
                : PhysicalMaterial.class.getResourceAsStream("/brinetro/materials.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String[] fields = line.split(",");
                MaterialContainer material = new MaterialContainer();
                material.id = Integer.parseInt(fields[0].trim());
                material.name = fields[1].trim();
                material.od = Double.parseDouble(fields[2].trim());
                material.wall = Double.parseDouble(fields[3].trim());
                materials.addElement(material);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The material with the given id, or null when there is none.
     */
    public MaterialContainer getMaterialById(int id) {
        for (MaterialContainer material : materials) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }
}
