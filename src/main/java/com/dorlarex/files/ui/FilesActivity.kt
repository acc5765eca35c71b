package com.dorlarex.files.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorlarex.files.App
import com.dorlarex.files.core.FilesException
import com.dorlarex.files.data.Entry
import com.dorlarex.files.data.LocalRepository
import com.dorlarex.files.data.SafRepository
import com.dorlarex.files.data.Volumes
import com.dorlarex.files.engine.Jobs
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Hosts a stack of [Page]s between a header and an action row. An open sheet
 * takes the back press first.
 *
 * Work is queued off the main thread; a result that arrives after the activity
 * is destroyed is dropped.
 */
class FilesActivity : Activity() {

  /**
   * EXTRA_JOBS is a boolean extra; when true, the intent brings the jobs page to the top.
   */
  companion object {
    const val EXTRA_JOBS = "jobs"
    private const val REQ_TREE = 11
  }

  lateinit var app: App; private set
  lateinit var header: HeaderView; private set
  lateinit var actionRow: ActionRow; private set
  lateinit var sheets: SheetHost; private set

  private lateinit var root: FrameLayout
  private lateinit var content: FrameLayout
  private lateinit var column: LinearLayout

  /**
   * Home is first. Once onCreate pushes it, pop and popTo never remove it, so page() always has a
   * page to return.
   */
  private val stack = ArrayList<Page>()
  /**
   * A single thread, so queued work runs one item at a time in submission order.
   */
  private val io = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private var resumed = false
  private var destroyed = false

  /** Registered folder grants. */
  val saf: SafRepository by lazy { SafRepository(this) }

  /** A new repository on every call, built on the current volume policy. */
  fun local(): LocalRepository = LocalRepository(policy = Volumes.policy(this))

  /** A paste waiting for a destination pick. */
  var pending: Pending? = null
    set(v) { field = v; chrome() }
  data class Pending(val move: Boolean, val items: List<Entry>, val from: Loc)

  abstract class Page(val host: FilesActivity) {
    abstract val title: String
    abstract val view: View

    /** Extra buttons for the header. */
    open fun headerButtons(): List<View> = emptyList()

    /** Buttons for the action row. */
    open fun actions(): List<View> = emptyList()

    open fun onResume() {}
    open fun onLeave() {}

    /** Return true when an unfinished interaction consumed the back press. */
    open fun onBack(): Boolean = false

    /** Page up/down keys map here: +1 down, -1 up. */
    open fun pageKey(dir: Int) {}

    open fun onJobsChanged() {}
  }

  /**
   * Kept as one instance so Jobs.forget in onPause gets the same lambda that Jobs.listen
   * registered.
   */
  private val onJobs: () -> Unit = {
    // Only while resumed.
    if (resumed) page().onJobsChanged()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    app = App.of(this)

    root = FrameLayout(this).apply { setBackgroundColor(Design.PAPER) }
    // Header, page content and action row stacked in one column.
    column = Design.vertical(this).apply { layoutParams = Design.fill() }
    header = HeaderView(this).apply { onBack = { back() } }
    column.addView(header)
    column.addView(Design.hairline(this))
    content = FrameLayout(this).apply {
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
      )
    }
    column.addView(content)
    actionRow = ActionRow(this)
    column.addView(actionRow)
    root.addView(column)
    sheets = SheetHost(root, column).apply {
      // Any sheet change drops the soft keyboard.
      onChange = { hideKeyboard() }
    }
    Design.insetForSystemBars(root)
    setContentView(root)
    Design.holdKeyFocus(root)

    // Home must be on the stack before handle(), which reads page().
    push(HomePage(this))
    handle(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handle(intent)
  }

  private fun handle(i: Intent) {
    if (i.getBooleanExtra(EXTRA_JOBS, false)) {
      // Cleared so a later read of this intent does not open the jobs page a second time.
      i.removeExtra(EXTRA_JOBS)
      sheets.closeAll()
      // Prevents stacking two jobs pages when the intent arrives while one is already showing.
      if (page() !is JobPage) push(JobPage(this))
    }
  }

  override fun onResume() {
    super.onResume()
    // Set before the page resumes, so page() calls made from here see a resumed host.
    resumed = true
    Jobs.listen(onJobs)
    page().onResume()
    chrome()
  }

  override fun onPause() {
    resumed = false
    Jobs.forget(onJobs)
    super.onPause()
  }

  override fun onDestroy() {
    // Results posted after this are discarded instead of feeding a dead screen.
    destroyed = true
    io.shutdownNow()
    stack.forEach { it.onLeave() }
    super.onDestroy()
  }

  fun page(): Page = stack.last()

  fun push(p: Page) {
    if (stack.isNotEmpty()) page().onLeave()
    stack.add(p); show()
  }

  /** Pop pages until [p] is on top. */
  fun popTo(p: Page) {
    // Compares by identity. If p is not on the stack, this stops at home.
    while (stack.size > 1 && page() !== p) {
      page().onLeave()
      stack.removeAt(stack.size - 1)
    }
    show()
  }

  /** A snapshot of the stack, home first. */
  fun pages(): List<Page> = stack.toList()

  fun replace(p: Page) {
    page().onLeave()
    // Swaps the top page and keeps the depth, so the header's back button does not change.
    stack[stack.lastIndex] = p
    show()
  }

  fun pop(): Boolean {
    if (stack.size <= 1) return false
    page().onLeave()
    stack.removeAt(stack.lastIndex)
    show()
    return true
  }

  private fun show() {
    // Sheets belong to the outgoing page and must not stay over the new one.
    sheets.closeAll()
    content.removeAllViews()
    content.addView(page().view, Design.fill())
    // When the activity is not resumed, onResume() calls this later.
    if (resumed) page().onResume()
    chrome()
  }

  fun chrome() {
    if (stack.isEmpty()) return
    val p = page()
    header.set(p.title, stack.size > 1, p.headerButtons())
    actionRow.set(p.actions())
  }

  fun back() {
    // Order matters. At home, pop() fails, so back cancels a pending paste before the next back
    // finishes the activity.
    when {
      sheets.isOpen -> sheets.close()
      page().onBack() -> Unit
      pop() -> Unit
      pending != null -> { pending = null }
      else -> finish()
    }
  }

  /** Page up/down go to the top sheet when it is [Pageable], or to the page
   *  when no sheet is open. */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    val dir = when (keyCode) {
      KeyEvent.KEYCODE_PAGE_DOWN -> 1
      KeyEvent.KEYCODE_PAGE_UP -> -1
      else -> 0
    }
    if (dir != 0) {
      val top = sheets.top
      when {
        // Returning true consumes the key.
        top == null -> { page().pageKey(dir); return true }
        top is Pageable -> { top.pageKey(dir); return true }
        else -> Unit  // other sheets let the key through
      }
    }
    return super.onKeyDown(keyCode, event)
  }

  /** Routes the system back key through [back]. */
  @Deprecated("the platform's back path; the manifest keeps it in force (enableOnBackInvokedCallback=false)")
  override fun onBackPressed() = back()

  fun openSheet(v: View) = sheets.open(v)
  fun closeSheet() = sheets.close()

  /** A sheet with a title, a message and an OK button. */
  fun notice(title: String, text: String) {
    val s = Sheet(this, title, scrim = true) { closeSheet() }
    s.body.addView(Design.para(this, text, 17f))
    s.footer(Design.pill(this, "OK", true) { closeSheet() })
    openSheet(s)
  }
  /** Drop focus and the soft board together, so no caret outlives the text that needed it. */
  fun hideKeyboard() {
    val focused = currentFocus ?: return
    getSystemService(InputMethodManager::class.java)
      ?.hideSoftInputFromWindow(focused.windowToken, 0)
    focused.clearFocus()
  }

  /** Run [work] off the main thread and hand its [Result] to [done] on the main thread,
   *  unless the activity is gone by then. */
  fun <T> load(work: () -> T, done: (Result<T>) -> Unit) {
    if (destroyed) return
    try {
      // This throws RejectedExecutionException once onDestroy has shut the executor.
      io.execute {
        // Errors other than OutOfMemoryError are rethrown; everything else becomes a failure.
        val r = try {
          Result.success(work())
        } catch (t: Throwable) {
          // Rethrown on the worker thread, so done is never called for these.
          if (t is Error && t !is OutOfMemoryError) throw t
          Result.failure(t)
        }
        // destroyed is checked again on the main thread, because the activity may end while work
        // runs.
        main.post { if (!destroyed) done(r) }
      }
    } catch (_: RejectedExecutionException) {
      // onDestroy shut the executor; there is no screen left.
    }
  }

  /** One place speaks failures, whichever layer sent them. */
  fun words(x: Throwable): String = when (x) {
    is FilesException -> x.message ?: "Could not finish"
    is SecurityException -> "Access lost"
    is OutOfMemoryError -> "Too large to show"
    else -> "Could not finish"
  }

  /** Ask the system picker for a folder tree. */
  fun pickFolder() {
    try {
      @Suppress("DEPRECATION")
      startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        ), REQ_TREE
      )
    } catch (_: Exception) {
      // An empty or missing picker shows a notice instead of crashing.
      notice("Can't add a folder", "The system folder picker is not available.")
    }
  }

  @Deprecated("plain Activity result path; no AndroidX here")
  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled picker brings null data and ends here.
    val uri = data?.data ?: return
    if (requestCode == REQ_TREE && resultCode == RESULT_OK) {
      try { saf.add(uri) } catch (e: Exception) {
        notice("Can't add this folder", words(e))
        return
      }
      // Resumes the page again so it can show the newly granted folder.
      page().onResume()
    }
  }
}
