/*
 * Turns the raw bytes of a bundle file into an immutable definition. The bytes are read as UTF-8
 * JSON and yield an optional quiet flag and an ordered list of steps; the name is kept as given
 * and the SHA-256 of the bytes becomes the hash. Each step has a trimmed command line and a list
 * of tolerated keys. All validation happens inside parse, and every problem surfaces as an
 * IllegalArgumentException, naming the zero-based step index where one applies.
 */
package com.veldemex.agenttesttoolkit.bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One bundle file, {@code config/devtool/bundles/<name>.json}, as read:
 * {@code {"quiet": <optional boolean>, "steps": ["<command line>", {"command": "<command line>",
 * "tolerate": ["<translation key>", ...]}, ...]}}. A command line is written as typed, without the slash.
 */
public final class BundleDefinition {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String name;
    private final String hash;
    /**
     * A Boolean rather than a boolean, so a file that omits quiet (null) differs from one that
     * sets false; the run later decides the effective value from it.
     */
    private final Boolean quiet;
    private final List<Step> steps;

    BundleDefinition(String name, String hash, Boolean quiet, List<Step> steps) {
        this.name = name;
        this.hash = hash;
        this.quiet = quiet;
        // Wraps the given list in a read-only view; parse always passes a fresh list that it no
        // longer touches.
        this.steps = Collections.unmodifiableList(steps);
    }

    /**
     * Parses the bytes of a bundle file.
     *
     * @throws IllegalArgumentException when the content is not a bundle
     */
    public static BundleDefinition parse(String name, byte[] content) {
        JsonElement root;
        try {
            // Decoding with String's charset constructor replaces malformed UTF-8 byte sequences
            // instead of rejecting them.
            root = new JsonParser().parse(new String(content, UTF8));
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("not JSON: " + malformed.getMessage());
        }
        // Anything but an object with a "steps" array is rejected; an empty array passes and gives
        // a bundle with zero steps.
        if (root == null || !root.isJsonObject() || !root.getAsJsonObject().has("steps")
                || !root.getAsJsonObject().get("steps").isJsonArray()) {
            throw new IllegalArgumentException("a bundle is an object with a \"steps\" array");
        }
        JsonObject object = root.getAsJsonObject();
        Boolean quiet = null;
        if (object.has("quiet")) {
            JsonElement value = object.get("quiet");
            // Only a JSON true or false is accepted, so "true" as a string or 1 is rejected rather
            // than coerced.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("\"quiet\" must be true or false");
            }
            quiet = value.getAsBoolean();
        }
        List<Step> steps = new ArrayList<Step>();
        for (JsonElement element : object.getAsJsonArray("steps")) {
            // The list's size before the add is this element's zero-based index: the first step is
            // reported as step 0 in parse errors.
            steps.add(step(element, steps.size()));
        }
        // The hash covers the raw bytes, not the parsed JSON, so reformatting or re-indenting a
        // file changes its hash.
        return new BundleDefinition(name, sha256(content), quiet, steps);
    }

    private static Step step(JsonElement element, int index) {
        // A plain string is shorthand for a step with no tolerated keys.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new Step(command(element.getAsString(), index), Collections.<String>emptyList());
        }
        // A number or boolean "command" also passes this check and is turned into text by
        // getAsString, so 5 becomes the command line "5".
        if (!element.isJsonObject() || !element.getAsJsonObject().has("command")
                || !element.getAsJsonObject().get("command").isJsonPrimitive()) {
            throw new IllegalArgumentException("step " + index + " is neither a command line nor "
                    + "{\"command\": ..., \"tolerate\": [...]}");
        }
        JsonObject object = element.getAsJsonObject();
        List<String> tolerate = new ArrayList<String>();
        if (object.has("tolerate")) {
            if (!object.get("tolerate").isJsonArray()) {
                throw new IllegalArgumentException("step " + index + ": \"tolerate\" must be an array of keys");
            }
            JsonArray keys = object.getAsJsonArray("tolerate");
            // Keys are kept in file order, duplicates included; each goes through getAsString.
            for (JsonElement key : keys) {
                tolerate.add(key.getAsString());
            }
        }
        return new Step(command(object.get("command").getAsString(), index), tolerate);
    }

    private static String command(String line, int index) {
        // Only leading and trailing whitespace is removed, so "  say hi  " becomes "say hi"; a
        // line of only whitespace is rejected.
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("step " + index + " has an empty command line");
        }
        return trimmed;
    }

    /** The SHA-256 of {@code content} as 64 lower-case hex characters. */
    static String sha256(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                // Masking turns the signed byte into an int from 0 to 255, so -1 prints as "ff";
                // two padded digits per byte give 64 characters for the 32 digest bytes.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException absent) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(absent);
        }
    }

    /** The bundle's name: its file name without {@code .json}. */
    public String getName() {
        return name;
    }

    /** The SHA-256 of the bundle file, 64 hex characters. */
    public String getHash() {
        return hash;
    }

    /** The file's own {@code quiet}, or {@code null} when it does not set one. */
    public Boolean getQuiet() {
        return quiet;
    }

    /** The steps in order. */
    public List<Step> getSteps() {
        return steps;
    }

    /** One step: a command line and the translation keys it tolerates. */
    public static final class Step {

        private final String command;
        private final List<String> tolerate;

        public Step(String command, List<String> tolerate) {
            this.command = command;
            this.tolerate = Collections.unmodifiableList(tolerate);
        }

        /** The command line, as written, without the slash. */
        public String getCommand() {
            return command;
        }

        /** The translation keys whose failure this step tolerates; empty when none. */
        public List<String> getTolerate() {
            return tolerate;
        }
    }
}
