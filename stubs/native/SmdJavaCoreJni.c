/*
 * Stand-in for the maker's native library SmdJavaCoreJni, which is not to be had here.
 * nl.zendefen.core.API loads it when its class loads; nothing calls its natives, so this
 * shared library only has to exist and load. Built by the pom with gcc into target/native.
 */
int SmdJavaCoreJni_stand_in = 1;
