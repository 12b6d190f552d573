/*
 * Opens a mod's config screen through Forge's mod GUI factory and reports the result as done,
 * refused or failed, together with a reason and an exception-name detail. Mods hides the loader
 * lookups, and LOADED is the version backed by Loader and FMLClientHandler. Game hides the screen
 * calls, which lets open be driven by other implementations. open checks refusal, builds the
 * screen, and only then closes any open container and displays the screen.
 */
package com.veldemex.agenttesttoolkit.client.screen;

import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.fml.client.FMLClientHandler;
import net.minecraftforge.fml.client.IModGuiFactory;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 *
 * @side client
 */
public final class ConfigScreens
{
    public static final String REASON_NO_MOD = "noMod";

    public static final String REASON_NO_CONFIG_SCREEN = "noConfigScreen";

    public static final String REASON_OPEN_FAILED = "openFailed";

    /**
     * Looks a mod up by id in the loader's indexed mod list; an id that is not found counts as not
     * loaded and has no factory.
     */
    public static final Mods LOADED = new Mods()
    {
        @Override
        public boolean isLoaded(String modid)
        {
            return container(modid) != null;
        }

        @Override
        public IModGuiFactory factory(String modid)
        {
            ModContainer container = container(modid);
            return container == null ? null : FMLClientHandler.instance().getGuiFactoryFor(container);
        }

        private ModContainer container(String modid)
        {
            return Loader.instance().getIndexedModList().get(modid);
        }
    };

    public static interface Mods
    {
        boolean isLoaded(String modid);

        IModGuiFactory factory(String modid);
    }

    public static interface Game
    {
        GuiScreen currentScreen();

        boolean containerOpen();

        void closeContainer();

        void display(GuiScreen screen);
    }

    public static final class Opened
    {
        public final String result;

        public final String reason;

        public final String detail;

        public final GuiScreen screen;

        public final boolean closedContainer;

        Opened(String result, String reason, String detail, GuiScreen screen, boolean closedContainer)
        {
            this.result = result;
            this.reason = reason;
            this.detail = detail;
            this.screen = screen;
            this.closedContainer = closedContainer;
        }
    }

    private ConfigScreens()
    {
    }

    /**
     * When a container is open, the new screen gets a null parent instead of the container screen.
     * The container is closed only after a screen has been created, so a creation exception or a
     * null screen leaves it open.
     */
    public static Opened open(Mods mods, String modid, Game game)
    {
        String refusal = refusal(mods, modid);
        if (refusal != null)
        {
            return new Opened("refused", refusal, null, null, false);
        }

        boolean container = game.containerOpen();
        GuiScreen parent = container ? null : game.currentScreen();

        GuiScreen made;
        try
        {
            made = create(mods, modid, parent);
        }
        catch (RuntimeException failure)
        {
            // The exception's simple class name becomes the reason, and nothing on screen has
            // changed at this point.
            return new Opened("failed", failure.getClass().getSimpleName(), null, null, false);
        }
        if (made == null)
        {
            return new Opened("refused", REASON_NO_CONFIG_SCREEN, null, null, false);
        }

        if (container)
        {
            game.closeContainer();
        }
        try
        {
            game.display(made);
        }
        catch (RuntimeException failure)
        {
            String detail = failure.getClass().getSimpleName();
            // It tries to put back the parent, which is null if a container had been open. If that
            // fails too, both names are joined, for example
            // "IllegalStateException,back:NullPointerException".
            try
            {
                game.display(parent);
            }
            catch (RuntimeException alsoFailed)
            {
                detail = detail + ",back:" + alsoFailed.getClass().getSimpleName();
            }
            // closedContainer reports whether the container was closed before the failed display,
            // and the screen that failed is still returned.
            return new Opened("failed", REASON_OPEN_FAILED, detail, made, container);
        }

        return new Opened("done", null, null, made, container);
    }

    /**
     * A mod that is not loaded is reported as noMod before its factory is checked.
     */
    public static String refusal(Mods mods, String modid)
    {
        if (!mods.isLoaded(modid))
        {
            return REASON_NO_MOD;
        }
        if (!offersScreen(mods.factory(modid)))
        {
            return REASON_NO_CONFIG_SCREEN;
        }
        return null;
    }

    /**
     * A null factory, or one whose hasConfigGui throws, counts as offering no screen.
     */
    static boolean offersScreen(IModGuiFactory factory)
    {
        try
        {
            return factory != null && factory.hasConfigGui();
        }
        catch (RuntimeException broken)
        {
            return false;
        }
    }

    /**
     * It asks the factory again instead of reusing the one checked by refusal, and it returns null
     * when there is no factory or when the factory itself returns null.
     */
    public static GuiScreen create(Mods mods, String modid, GuiScreen parent)
    {
        IModGuiFactory factory = mods.factory(modid);
        return factory == null ? null : factory.createConfigGui(parent);
    }
}
