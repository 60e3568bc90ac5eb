// Stand-in for Brigadier's com.mojang.brigadier.Message: text of a command message/error.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
