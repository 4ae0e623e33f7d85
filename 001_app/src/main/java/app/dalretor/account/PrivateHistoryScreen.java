/*
 * Screen for managing the private payment backup of the current account and server. It reads and
 * changes consent and retention, inspects, saves, downloads and deletes the cloud archive, and
 * exports local history. Every action goes through job, which does network and file work on one
 * daemon thread and applies the result on the client thread. The result is dropped if the screen
 * closed, the account or server changed, or generation moved. Rows are rebuilt every frame from
 * settings and archive, and the hits built while drawing are what mouse and keyboard act on;
 * destructive actions need a second press via confirm.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentRuntime;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/** Private payment history backup controls. Payment history is the only wired archive type. */
public final class PrivateHistoryScreen extends Screen {
  /**
   * One button: the drawn label, its tooltip text and the action to run.
   */
  private record Row(String label, String help, Runnable run) {
  }

  /**
   * Clickable area recorded during rendering; its height is fixed at 21 in inside and in the focus
   * underline.
   */
  private record Hit(int x, int y, int w, String help, Runnable run) {
  }
  private final Screen parent;
  private final UUID owner;
  private final String scope;
  /**
   * A single worker runs jobs one after another; as a daemon it does not keep the game running,
   * and removed shuts it down.
   */
  private final ExecutorService io =
      Executors.newSingleThreadExecutor(
          r -> {
            Thread t = new Thread(r, "DalreTor-History-Review");
            t.setDaemon(true);
            return t;
          });
  private final Path downloads =
      FabricLoader.getInstance().getConfigDir().resolve("dalretor/history-exports");
  private final HistoryArchive.Kind kind = HistoryArchive.Kind.PAYMENTS;
  /**
   * Null until the first settings load succeeds; configure, upload and the consent and retention
   * rows depend on it.
   */
  private HistoryProtocol.Settings settings;
  /**
   * Last inspected cloud metadata; cleared after failures, saves and deletes, so the save,
   * download and delete rows vanish until the copy is checked again.
   */
  private HistoryProtocol.Archive archive;
  private String status =
      "Choose Check backup settings, then enable private backup to opt in.";
  /**
   * Name of the action awaiting its second press; empty means none is armed.
   */
  private String confirmation = "";
  private String downloaded;
  /**
   * retention is the value being edited and may differ from settings until applied. x, y, w and h
   * are panel bounds recomputed each frame, and focus indexes hits modulo their count.
   */
  private int retention = 30, x, y, w, h, focus, scroll;
  private boolean busy, closed, keyboard;
  /**
   * Incremented in removed, so job callbacks captured earlier are ignored.
   */
  private long generation;
  private final List<Row> rows = new ArrayList<>();
  private final List<Hit> hits = new ArrayList<>();

  public PrivateHistoryScreen(Screen parent) {
    super(Component.literal("Payment history backups"));
    this.parent = parent;
    Minecraft client = Minecraft.getInstance();
    // Owner and scope are fixed here; current compares them with the live values.
    owner = client.getUser().getProfileId();
    scope = PaymentRuntime.scope();
  }

  @Override
  protected void init() {
    super.init();
    // init runs again on resize, so settings load only while still missing and no job is running.
    if (settings == null && !busy) loadSettings();
  }

  private boolean current() {
    return !closed
        && owner.equals(minecraft.getUser().getProfileId())
        && scope.equals(PaymentRuntime.scope());
  }

  private void check() {
    if (!current())
      throw new IllegalStateException("Account or server changed. Close and reopen history controls.");
  }

  private JsonObject call(JsonObject request) throws Exception {
    // Blocks the worker for up to 20 seconds. A timeout is neither an argument nor a state error,
    // so failure reports it with the generic incomplete-request message.
    return AccountRuntime.INSTANCE.connection().history(owner, request).get(20, TimeUnit.SECONDS);
  }

  private static String failure(Throwable error) {
    // Wrapper exceptions are peeled off to the root cause first. Provider codes map to fixed text,
    // argument and state errors such as check's show their own message, and anything else gets a
    // warning to check before retrying.
    Throwable cause = error;
    while ((cause instanceof ExecutionException || cause instanceof CompletionException)
        && cause.getCause() != null) cause = cause.getCause();
    if (cause instanceof AccountConnection.ProviderFailure provider) {
      return switch (provider.code()) {
        case "private_history_not_enabled" -> "Private cloud history is not enabled on the server yet. "
            + "Local history remains available.";
        case "private_history_conflict", "history_settings_conflict" -> "Cloud data changed. Check it "
            + "again before replacing anything.";
        case "private_history_capacity" -> "Eight cloud archives already exist. Delete an unused "
            + "archive or export locally.";
        case "private_history_rate_limited" -> "Cloud save limit reached (60 per hour). Keep a local "
            + "export and try later.";
        case "history_entitlement_required" -> "Auction or All Access with cloud sync is required to "
            + "save history.";
        case "private_history_consent_required" -> "Enable private history before saving an archive.";
        case "invalid_private_history" -> "Archive exceeds a supported format or size limit. "
            + "Keep a local export.";
        default -> "Cloud request failed. Check the account connection and try again.";
      };
    }
    if (!(cause instanceof IllegalArgumentException) && !(cause instanceof IllegalStateException))
      return "History request did not complete. Check the cloud copy before retrying a save.";
    return cause.getMessage() == null ? "History action could not complete." : cause.getMessage();
  }

  private <T> void job(
      String label, Callable<T> work, Consumer<T> success) {
    // A request while busy is ignored, not queued.
    if (busy) return;
    try {
      check();
    } catch (Exception error) {
      status = failure(error);
      return;
    }
    busy = true;
    // Starting any job disarms a pending confirmation.
    confirmation = "";
    status = label;
    // Compared after the work finishes, so results arriving after removed are discarded.
    long operation = generation;
    io.execute(
        () -> {
          T result = null;
          String error = null;
          try {
            result = work.call();
          } catch (Exception raw) {
            error = failure(raw);
          }
          T completed = result;
          String message = error;
          // Results are applied on the client thread, where rendering reads the same fields.
          minecraft.execute(
              () -> {
                // A stale result leaves busy set, but actions also require current, so nothing
                // more runs on this screen.
                if (!current() || operation != generation) return;
                busy = false;
                if (message != null) {
                  status = message;
                  archive = null;
                  return;
                }
                try {
                  success.accept(completed);
                } catch (Exception staleOrInvalid) {
                  archive = null;
                  status = failure(staleOrInvalid);
                }
              });
        });
  }

  private void loadSettings() {
    job(
        "Checking private history settings...",
        () ->
            HistoryProtocol.settings(
                call(HistoryProtocol.settingsRequest())),
        value -> {
          settings = value;
          retention = value.retentionDays();
          status =
              "Optional backup of YOUR payments: "
                  + (value.enabled() ? "ON" : "OFF")
                  + ". Shared market prices always sync separately. When ON, changed player payments "
                  + "back up every two minutes while connected. Auction/order trades are excluded.";
        });
  }

  private void configure(boolean enabled) {
    if (settings == null) return;
    // Sends the loaded settings with the new enabled flag and the edited retention; the
    // apply-retention row reuses this with the flag unchanged.
    JsonObject request = HistoryProtocol.configure(settings, enabled, retention);
    job(
        "Saving account-wide history preferences...",
        () -> HistoryProtocol.settings(call(request)),
        value -> {
          settings = value;
          retention = value.retentionDays();
          archive = null;
          // Lets the automatic backup re-check on its next tick instead of waiting out its delay.
          PaymentRuntime.INSTANCE.backup.requestNow();
          status = "Preferences saved. Disabling stops new uploads; existing archives keep their expiry.";
        });
  }

  private void inspect() {
    job(
        "Checking this server's " + kind.wire() + " archive...",
        () -> HistoryProtocol.inspect(call(HistoryProtocol.request(owner, scope, kind, "inspect"))),
        value -> {
          archive = value;
          status =
              value.revision() == 0
                  ? "No cloud archive for this account/server/type."
                  : "Cloud revision "
                      + value.revision()
                      + " · "
                      + value.bytes()
                      + " bytes · expires "
                      + new Date(value.expiresAt());
        });
  }

  private boolean confirm(String action) {
    // The first press arms the action and returns false, and a second press of the same action
    // returns true and disarms. Pressing a different confirming action re-arms for that one
    // instead.
    if (!confirmation.equals(action)) {
      confirmation = action;
      status = "Confirm " + action + " by pressing the same button again. Other actions cancel confirmation.";
      return false;
    }
    confirmation = "";
    return true;
  }

  private void upload() {
    if (settings == null || !settings.enabled() || archive == null) return;
    if (!confirm("replace cloud archive")) return;
    // A non-blank payment storage error blocks the save and is shown as the status.
    if (kind == HistoryArchive.Kind.PAYMENTS && !PaymentRuntime.INSTANCE.storageError().isBlank()) {
      status = PaymentRuntime.INSTANCE.storageError();
      return;
    }
    HistoryArchive.Kind capturedKind = kind;
    // The snapshot and revision are captured on the client thread before the job; the worker
    // builds the payload from them.
    PaymentBook.Snapshot payments = PaymentRuntime.INSTANCE.book.snapshot();
    long revision = archive.revision();
    job(
        "Encrypting and saving this server's archive...",
        () -> {
          String payload = HistoryArchive.payments(owner, scope, payments);
          JsonObject request =
              HistoryProtocol.upload(
                  owner, scope, capturedKind, revision, payload);
          // The digest of the exact payload sent is checked with the expected revision.
          return HistoryProtocol.stored(call(request), revision, HistoryArchive.digest(payload));
        },
        value -> {
          // Marking the saved digest accepted lets the automatic backup treat this copy as its
          // own.
          PaymentRuntime.INSTANCE.backup.accepted(scope, value.digest());
          archive = null;
          status =
              "Cloud save confirmed at revision "
                  + value.revision()
                  + ". Check cloud copy before the next save.";
        });
  }

  private void download() {
    HistoryArchive.Kind capturedKind = kind;
    job(
        "Downloading and validating a read-only archive...",
        () -> {
          HistoryProtocol.Archive result =
              HistoryProtocol.download(
                  owner, scope, capturedKind, call(HistoryProtocol.request(owner, scope, capturedKind, "download")));
          Path path = HistoryArchive.writeDownload(downloads, owner, scope, capturedKind, result.text());
          return Map.entry(result.text(), path.getFileName().toString());
        },
        value -> {
          downloaded = value.getKey();
          status = "Saved " + value.getValue() + " in config/dalretor/history-exports. Current history unchanged.";
        });
  }

  private void delete() {
    if (!confirm("delete cloud archive")) return;
    job(
        "Deleting this server's selected cloud archive...",
        () -> HistoryProtocol.deleted(call(HistoryProtocol.request(owner, scope, kind, "delete"))),
        count -> {
          // Marking the current local digest accepted makes the automatic backup see an absent
          // copy with known content, so it waits for a new payment before uploading again.
          PaymentRuntime.INSTANCE.backup.accepted(
              scope,
              HistoryArchive.digest(
              HistoryArchive.payments(
                  owner, scope, PaymentRuntime.INSTANCE.book.snapshot())));
          archive = null;
          downloaded = null;
          status =
              count == 0
                  ? "No cloud archive remained. Local history is unchanged."
                  : "Cloud archive deleted. Local history is unchanged.";
        });
  }

  /**
   * Called every frame, so rows always reflect the latest settings, archive and backup status.
   */
  private void rows() {
    rows.clear();
    rows.add(new Row("Backup status: " + PaymentRuntime.INSTANCE.backup.status(),
        PaymentRuntime.INSTANCE.backup.status(), () -> {}));
    rows.add(new Row("Check backup settings", "Read private payment-backup consent and retention without uploading.", this::loadSettings));
    if (settings != null) {
      rows.add(new Row(
          "Private payment backup: " + (settings.enabled() ? "ON" : "OFF"),
          "When enabled, recorded player payments back up automatically every two minutes. Existing cloud copies from another client require manual review. Off stops new uploads.",
          () -> {
            if (confirm(settings.enabled() ? "disable private history" : "enable private history"))
              configure(!settings.enabled());
          }));
      rows.add(new Row(
          "Retention for saves: " + retention + " days",
          "Choose 1, 7, 30 or 90 days, then apply. Shortening also shortens current archive lifetimes.",
          () -> {
            // Cycles 1, 7, 30, 90 and back to 1. A value not in the list, such as 14 from the
            // server, stays unchanged because no index matches.
            int[] values = {1, 7, 30, 90};
            for (int index = 0; index < values.length; index++) {
              if (values[index] == retention) {
                retention = values[(index + 1) % values.length];
                break;
              }
            }
            confirmation = "";
          }));
      rows.add(new Row("Apply retention", "Save account-wide retention without removing local payment records.",
          () -> {
            if (confirm("apply account retention")) configure(settings.enabled());
          }));
    }
    // With a blank scope, only the status and settings rows appear.
    if (!scope.isBlank()) {
      rows.add(new Row("Check cloud copy", "Read this Minecraft account/server's payment archive metadata.", this::inspect));
      if (archive != null && settings != null && settings.enabled())
        rows.add(new Row("Save / replace payment archive", "Press twice to save current payment records. Maximum 2 MB per archive.", this::upload));
      if (archive != null && archive.revision() > 0) {
        rows.add(new Row("Download read-only copy", "Save a validated payment copy. Never restores repayment latches or sends commands.", this::download));
        rows.add(new Row("Delete cloud copy", "Press twice to delete this cloud payment copy; local records are preserved.", this::delete));
      }
      rows.add(new Row("Export local payment history", "Save a read-only local JSON file without uploading.",
          () -> {
            PaymentBook.Snapshot snapshot = PaymentRuntime.INSTANCE.book.snapshot();
            job(
                "Exporting local payment history...",
                () -> HistoryArchive.writeDownload(downloads, owner, scope, kind,
                    HistoryArchive.payments(owner, scope, snapshot)),
                path -> status = "Exported " + path.getFileName() + " in config/dalretor/history-exports.");
          }));
    }
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
    // The panel is centred, at most 540 by 340, with at least 10 pixels of margin.
    w = Math.min(540, width - 20);
    h = Math.min(340, height - 20);
    x = (width - w) / 2;
    y = (height - h) / 2;
    g.fill(0, 0, width, height, 0x90000000);
    g.fill(x, y, x + w, y + h, 0xFF161018);
    g.fill(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
    g.text(font, "Optional private backup · " + kind.wire(), x + 12, y + 12, -1, false);
    String statusLine = current() ? status : "Account/server changed: close and reopen these controls.";
    int line = y + 30;
    for (FormattedCharSequence part : font.split(Component.literal(statusLine), w - 24)) {
      // At most four status lines fit, at offsets 30, 41, 52 and 63; the next, at 74, passes 66.
      if (line > y + 66) break;
      g.text(font, part, x + 12, line, 0xFFFFB3C6);
      line += 11;
    }
    rows();
    hits.clear();
    // Rows are 24 pixels apart between header and Close; with h of 340, (340 - 116) / 24 gives 9
    // visible rows.
    int capacity = Math.max(1, (h - 116) / 24);
    // Clamps scroll changed by wheel or keys so the last page stays full.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, rows.size() - capacity)));
    for (int index = scroll; index < Math.min(rows.size(), scroll + capacity); index++) {
      Row row = rows.get(index);
      int by = y + 78 + (index - scroll) * 24;
      g.fill(x + 12, by, x + w - 12, by + 21, busy || !current() ? 0xFF24202A : 0xFF302A38);
      g.text(
          font,
          font.plainSubstrByWidth((confirmation.isBlank() ? "" : "Confirm: ") + row.label, w - 34),
          x + 18,
          by + 6,
          -1,
          false);
      // Busy and current are checked again when the hit runs, since keyboard input may trigger it
      // later.
      hits.add(new Hit(x + 12, by, w - 24, row.help, () -> { if (!busy && current()) row.run.run(); }));
    }
    int closeY = y + h - 29;
    g.fill(x + 12, closeY, x + 92, closeY + 21, 0xFF302A38);
    g.text(font, "Close", x + 32, closeY + 6, -1, false);
    // Close is always the last hit, so focus can reach it from the keyboard.
    hits.add(new Hit(x + 12, closeY, 80, "Return to settings. A request already sent may still complete on the server; check the cloud copy before retrying.", this::onClose));
    super.extractRenderState(g, mouseX, mouseY, a);
    for (var hit : hits)
      if (inside(mouseX, mouseY, hit)) {
        g.setTooltipForNextFrame(font, font.split(Component.literal(hit.help), Math.min(350, width - 24)), mouseX, mouseY);
        break;
      }
    if (keyboard && !hits.isEmpty()) {
      // floorMod keeps focus valid when the number of hits changes between frames.
      var hit = hits.get(Math.floorMod(focus, hits.size()));
      g.fill(hit.x, hit.y + 20, hit.x + hit.w, hit.y + 21, 0xFFFFB3C6);
    }
  }

  private static boolean inside(double mouseX, double mouseY, Hit hit) {
    return mouseX >= hit.x && mouseX < hit.x + hit.w && mouseY >= hit.y && mouseY < hit.y + 21;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
    keyboard = false;
    // Only button 1 reaches the hits recorded at the last frame; other buttons go to the base
    // screen.
    if (event.button() == 1)
      for (var hit : List.copyOf(hits))
        if (inside(event.x(), event.y(), hit)) {
          hit.run.run();
          return true;
        }
    return super.mouseClicked(event, doubled);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Moves one row per wheel step and disarms confirmation; the upper clamp is applied at the
    // next render.
    scroll = Math.max(0, scroll - (int) Math.signum(scrollY));
    confirmation = "";
    return true;
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    if (event.isEscape()) {
      onClose();
      return true;
    }
    if (event.isCycleFocus() && !hits.isEmpty()) {
      keyboard = true;
      focus = Math.floorMod(focus + (event.hasShiftDown() ? -1 : 1), hits.size());
      return true;
    }
    if (event.isConfirmation() && !hits.isEmpty()) {
      hits.get(Math.floorMod(focus, hits.size())).run.run();
      return true;
    }
    if (event.key() == GLFW.GLFW_KEY_Q || event.key() == GLFW.GLFW_KEY_R) {
      // Q moves down and R up by one row; the upper bound is clamped at the next render.
      scroll = Math.max(0, scroll + (event.key() == GLFW.GLFW_KEY_Q ? 1 : -1));
      confirmation = "";
      return true;
    }
    return super.keyPressed(event);
  }

  @Override
  public void removed() {
    // Marking closed and bumping generation drops any pending job result. shutdownNow interrupts
    // the worker, but a request already sent may still finish on the server.
    closed = true;
    generation++;
    downloaded = null;
    io.shutdownNow();
    super.removed();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  public void onClose() {
    ClientGui.setScreen(minecraft, parent);
  }
}
