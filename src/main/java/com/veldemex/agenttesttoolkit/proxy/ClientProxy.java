/*
 * Wires up the client side of the toolkit once. applyClientDefaults builds each client component
 * and hands it to ToolkitChannel as the receiver for its kind of message. It then registers every
 * component on the Forge event bus. Several components share the same executor, chat history,
 * screenshot taker and input, so each one must be built after the objects it takes.
 */
package com.veldemex.agenttesttoolkit.proxy;

import com.veldemex.agenttesttoolkit.client.ChatHistory;
import com.veldemex.agenttesttoolkit.client.ChatHistoryListener;
import com.veldemex.agenttesttoolkit.client.ClientActionExecutor;
import com.veldemex.agenttesttoolkit.client.LogWatches;
import com.veldemex.agenttesttoolkit.client.PauseNote;
import com.veldemex.agenttesttoolkit.client.PlayerInput;
import com.veldemex.agenttesttoolkit.client.PromptPanel;
import com.veldemex.agenttesttoolkit.client.ScreenshotTaker;
import com.veldemex.agenttesttoolkit.client.TutorialDismiss;
import com.veldemex.agenttesttoolkit.client.menu.MenuChannel;
import com.veldemex.agenttesttoolkit.config.ToolkitConfigLoader;
import com.veldemex.agenttesttoolkit.net.ToolkitChannel;

import net.minecraftforge.common.MinecraftForge;

/**
 * Logic that runs only on the physical client: builds the client's objects once and joins them to
 * the event bus and the network channel.
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void applyClientDefaults() {
        // This one executor is passed to the log watches, screenshots, input and menu channel, so
        // all of them work through the same instance.
        ClientActionExecutor executor = new ClientActionExecutor();
        ToolkitChannel.setActionReceiver(executor);
        PromptPanel panel = new PromptPanel();
        ToolkitChannel.setPanelReceiver(panel);
        ChatHistory history = new ChatHistory();
        ChatHistoryListener chatHistory = new ChatHistoryListener(history, panel);
        ToolkitChannel.setNoticeReceiver(chatHistory);
        LogWatches logWatches = new LogWatches(executor);
        ToolkitChannel.setLogWatchReceiver(logWatches);
        ScreenshotTaker screenshots = new ScreenshotTaker(executor, history);
        ToolkitChannel.setClientReceiver(screenshots);
        PlayerInput input = new PlayerInput(executor, screenshots);
        // One PlayerInput instance is the receiver for player actions, input and screens;
        // replacing it means updating all three setters.
        ToolkitChannel.setPlayerActionReceiver(input);
        ToolkitChannel.setInputReceiver(input);
        ToolkitChannel.setScreenReceiver(input);
        PauseNote pauseNote = new PauseNote();
        // Takes input's screenSteps, so PlayerInput must already exist.
        MenuChannel menuChannel = new MenuChannel(executor, screenshots, pauseNote, input.screenSteps());
        // Every component is registered, including TutorialDismiss, which has no channel role, so
        // that its event handlers run.
        for (Object listener : new Object[] {executor, panel, chatHistory, logWatches, pauseNote,
                new TutorialDismiss(), screenshots, input, menuChannel}) {
            MinecraftForge.EVENT_BUS.register(listener);
        }
        // Started last, after bus registration, with the config's hide-chat-history flag.
        chatHistory.start(ToolkitConfigLoader.get().isClientHideChatHistory());
    }
}
