/*
 * Checks that TubeNesting.nestTube places straight tubes of known lengths first-fit, longest
 * first, and that a materials.csv in the settings folder is the list PhysicalMaterial loads. A
 * tube of another material is added to show that the material filter drops it.
 */
package brinetro;

import brinetro.math.Vec3;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Nesting tubes on stock, and the materials they are cut from.
 */
class TubeNestingTest extends NotchScenes {
    @Test
    void nestsFirstFitLongestFirstWithinTheSmallerLengthLessScrap() {
        ADSWindow window = window();
        double[] lengths = {50, 200, 15, 70};
        for (double length : lengths) {
            NotchExample.bentTube(window, "Tube " + (int) length, new Vec3(0, 0, 0), new Vec3(length, 0, 0)).setPhysicalMaterialId(0);
        }
        NotchExample.bentTube(window, "Other", new Vec3(0, 0, 0), new Vec3(1, 0, 0)).setPhysicalMaterialId(1);

        // Room per section: min(130, 144) - 6 = 124, so 70 + 50 + 15 does not fit.
        Vector<TubeNesting.TubeSection> sections = new TubeNesting(window).nestTube(130, 144, 6, false, 0);

        // Sorted 200, 70, 50, 15: 200 gets a section alone, 70 cannot join it, 50 joins 70 (120),
        // and 15 fits neither 215 nor 135, so a third section opens.
        assertEquals(List.of(List.of("Tube 200"), List.of("Tube 70", "Tube 50"), List.of("Tube 15")),
                sections.stream().map(s -> s.pieces.stream().map(p -> p.info.getName()).toList()).toList());
        // Each section then gains the 6 of fixture scrap: 200 + 6, 120 + 6, 15 + 6.
        assertEquals(List.of(206.0, 126.0, 21.0), sections.stream().map(s -> s.length).toList());
    }

    @Test
    void materialsInTheSettingsFolderReplaceTheShippedList() throws IOException {
        PhysicalMaterial materials = new PhysicalMaterial(null, null, null);
        Files.createDirectories(home.resolve(".ads"));
        Files.writeString(home.resolve(".ads/materials.csv"), "7,CHROMOLY,1.25,0.083\n");

        materials.loadMaterials();

        assertEquals("CHROMOLY", materials.getMaterialById(7).name);
        assertEquals(0.083, materials.getMaterialById(7).wall);
        // Id 0 is missing because the settings file replaces the shipped list rather than adding
        // to it.
        assertNull(materials.getMaterialById(0));
    }
}
