// Stand-in for Minecraft 1.12.2's TutorialSteps: the tutorial's steps, NONE when it is off.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT("movement"), FIND_TREE("find_tree"), PUNCH_TREE("punch_tree"), OPEN_INVENTORY("open_inventory"),
    CRAFT_PLANKS("craft_planks"), NONE("none");

    private final String name;

    TutorialSteps(String name) {
        this.name = name;
    }

    /** getName */
    public String func_193308_a() {
        return name;
    }

    /** The step of a name; an unknown name is the first step. */
    public static TutorialSteps byName(String name) {
        for (TutorialSteps step : values()) {
            if (step.name.equals(name)) {
                return step;
            }
        }
        return MOVEMENT;
    }
}
