/*
 * Runs shell commands on a remote host over one password-authenticated JSch SSH session. The
 * constructor opens the session, and each call to runCommand or runCommandWithExitStatus opens an
 * exec channel on it and disconnects that channel afterwards. close ends the session, so it is
 * meant to be called once after the last command. Both run methods poll the channel once a second,
 * gathering standard output until the channel closes, then append "exit-status: N". runCommand
 * throws on failure; runCommandWithExitStatus instead returns the failure in an SshCommandResult.
 */
package com.bralelor.openstack.utils;

import com.bralelor.sdk.PluginException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 使用 JSch 执行远程命令
 * Class JSchSshClient
 *
 */
public class JSchSshClient {

    /**
     * Both connect timeouts are in milliseconds: 30 seconds for the session and for each channel.
     */
    private static final int DEFAULT_SESSION_TIMEOUT = 30 * 1000;
    private static final int DEFAULT_CHANNEL_TIMEOUT = 30 * 1000;
    /**
     * Size of each read from the command's output; longer output is read in several 1024-byte
     * chunks.
     */
    private static final int DEFAULT_RESPONSE_BUFFER_SIZE = 1024;
    private static final String CHANNEL_TYPE = "exec";
    /**
     * Shared by every command this client runs; it is opened in the constructor and closed only by
     * close().
     */
    private Session session;


    public JSchSshClient(String ip, int port, String username, String password) throws PluginException {
        try {
            //匿名内部类用到的变量需要final修饰
            JSch jsch = new JSch();
            session = jsch.getSession(username, ip, port);
            session.setPassword(password);
            // Supplies the same password to JSch if it asks through UserInfo, for example during
            // keyboard-interactive authentication.
            session.setUserInfo(new MyUserInfo() {
                @Override
                public String getPassword() {
                    return password;
                }
            });
            // With host key checking off, an unknown host key does not trigger promptYesNo, which
            // returns false here and would refuse the connection.
            session.setConfig("StrictHostKeyChecking", "no");
            // Any connect or authentication failure lands in the catch below and becomes a
            // PluginException, so a constructed client always has a connected session.
            session.connect(DEFAULT_SESSION_TIMEOUT);
        } catch (Exception e) {
            throw new PluginException("[JSchSshClient] JSchSshClient initialization error: init client failed, message:" + e.getMessage(), e);
        }
    }

    /**
     * 关闭连接
     */
    public void close() {
        session.disconnect();
    }


    /**
     * 运行命令
     *
     * @param command
     * @return
     * @throws PluginException
     */
    public String runCommand(String command) throws PluginException {
        Channel channel = null;
        try {
            // Each command gets its own exec channel, so commands do not share shell state such as
            // the working directory.
            channel = session.openChannel(CHANNEL_TYPE);
            ((ChannelExec) channel).setCommand(command);
            ((ChannelExec) channel).setErrStream(System.err, true);
            InputStream in = channel.getInputStream();
            channel.connect(DEFAULT_CHANNEL_TIMEOUT);
            StringBuilder result = new StringBuilder();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[DEFAULT_RESPONSE_BUFFER_SIZE];
            // Polls until the remote command ends: it drains the bytes available now, then checks
            // whether the channel has closed.
            while (true) {
                while (in.available() > 0) {
                    int count = in.read(buffer, 0, DEFAULT_RESPONSE_BUFFER_SIZE);
                    if (count < 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                // After closing, more output may still be buffered, so the loop drains again
                // before it reads the exit status. For example, output "ok\n" with exit 0 gives
                // "ok\nexit-status: 0".
                if (channel.isClosed()) {
                    if (in.available() > 0) {
                        continue;
                    }
                    // The output bytes are decoded with the platform default charset.
                    result.append(output.toString()).append("exit-status: ").append(channel.getExitStatus());
                    in.close();
                    break;
                }
                // Waits a second between polls; an interrupt restores the thread's flag and is
                // rethrown, ending up inside the PluginException below.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ee) {
                    Thread.currentThread().interrupt();
                    throw ee;
                }
            }
            return result.toString();
        } catch (Exception e) {
            throw new PluginException(e);
        } finally {
            if (channel != null) {
                // Only the channel is disconnected; the session stays open for further commands.
                channel.disconnect();
            }
        }
    }


    /**
     * Answers every JSch prompt negatively or with nothing, and leaves getPassword to subclasses,
     * so password authentication is the only route it supports.
     */
    public static abstract class MyUserInfo implements UserInfo, UIKeyboardInteractive {
        @Override
        public boolean promptYesNo(String str) {
            return false;
        }

        public abstract String getPassword();

        @Override
        public String getPassphrase() {
            return null;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public void showMessage(String s) {
        }

        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String
                instruction, String[] prompt, boolean[] echo) {
            return null;
        }
    }

    /**
     * execute command with exitStatus and output.
     *
     * @param command command
     * @return command exitStatus and output
     */
    public SshCommandResult runCommandWithExitStatus(String command) {
        // Runs the same polling loop as runCommand, but reports the outcome in an SshCommandResult
        // instead of throwing.
        Channel channel = null;
        SshCommandResult commandResult = new SshCommandResult();
        try {
            channel = session.openChannel(CHANNEL_TYPE);
            ((ChannelExec) channel).setCommand(command);
            ((ChannelExec) channel).setErrStream(System.err, true);
            InputStream in = channel.getInputStream();
            channel.connect(DEFAULT_CHANNEL_TIMEOUT);
            StringBuilder result = new StringBuilder();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[DEFAULT_RESPONSE_BUFFER_SIZE];
            while (true) {
                while (in.available() > 0) {
                    int count = in.read(buffer, 0, DEFAULT_RESPONSE_BUFFER_SIZE);
                    if (count < 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                if (channel.isClosed()) {
                    if (in.available() > 0) {
                        continue;
                    }
                    result.append(output.toString()).append("exit-status: ").append(channel.getExitStatus());
                    in.close();
                    commandResult.setExitStatus(channel.getExitStatus());
                    commandResult.setOutput(result.toString());
                    // The exit status is stored on its own and also appended to the output text.
                    return commandResult;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ee) {
                    Thread.currentThread().interrupt();
                    throw ee;
                }
            }
        } catch (Exception e) {
            // On failure, only the exception is set, so the exit status and output stay null.
            commandResult.setException(e);
            return commandResult;
        } finally {
            // The channel is disconnected only when it has already closed.
            if (channel != null && channel.isClosed()) {
                channel.disconnect();
            }
        }
    }

    /**
     * Setters are private, so only the enclosing client fills in a result; callers read exitStatus
     * and output after success, or exception after failure.
     */
    public class SshCommandResult {
        private Integer exitStatus;
        private String output;
        private Exception exception;

        public Integer getExitStatus() {
            return exitStatus;
        }

        private void setExitStatus(Integer exitStatus) {
            this.exitStatus = exitStatus;
        }

        public String getOutput() {
            return output;
        }

        private void setOutput(String output) {
            this.output = output;
        }

        public Exception getException() {
            return exception;
        }

        private void setException(Exception exception) {
            this.exception = exception;
        }
    }
}
