package top.welvora.template.shizuku;

/** The shell that ShizukuManager binds as a Shizuku user service; WebcatShellService implements it. */
interface IWebcatShell {
    String exec(String command, String cwd, in String[] env, long timeoutMs, int maxOutputBytes, String encoding);
}
