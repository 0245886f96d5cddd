/*
 * Lets the user pick two or three people from their existing one-to-one chats to start a group
 * chat. On creation it reads the user's chats once from Firebase, collects every other participant
 * except the admin account into studentList, and shows them through the inner adapter, while the
 * search box swaps in a name-filtered list. The onCheckCheckbox callback adds or removes people in
 * the companion savedStudentList, which the adapter reads to restore check marks on rebinding. The
 * Next button is enabled only for two or three selections and opens CreateChatActivity for a
 * result; a returned "finish" flag closes this screen too.
 */
package co.alvelia.android.activity.Message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.alvelia.android.R
import co.alvelia.android.activity.MainActivity
import co.alvelia.android.fragment.MessageFragment
import co.alvelia.android.manager.Contextor
import co.alvelia.android.model.Chat
import co.alvelia.android.model.User
import co.alvelia.android.view.StudentListView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class ChooseStudentActivity : AppCompatActivity(), View.OnClickListener,
    StudentListView.StudentListViewListener {
    private lateinit var db: DatabaseReference
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: CreateChatAdapter
    private lateinit var etSearch: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnNext: AppCompatButton
    /**
     * Full, unfiltered list of chat partners; searching never changes it, it only hands the
     * adapter a filtered copy or this list itself.
     */
    private val studentList = ArrayList<User>()

    companion object {
        val pageName = "chooseStudent"
        // Kept in the companion object, so it outlives any single activity instance and is shared
        // by all of them; initInstances clears it so each new screen starts with nothing selected.
        var savedStudentList = java.util.ArrayList<User>()
        private const val REQUEST_CREATE_CHAT = 11111
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_student)
        with(findViewById<Toolbar>(R.id.toolbar)) {
            setSupportActionBar(this)

            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        supportActionBar!!.title = getString(R.string.create_chat_group_title)

        initInstances()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish() // Back Button Function
        return true
    }

    private fun initInstances() {
        db = FirebaseDatabase.getInstance().reference
        savedStudentList.clear()
        etSearch = findViewById(R.id.etSearch)
        recyclerView = findViewById(R.id.recyclerView)
        btnNext = findViewById(R.id.btnNext)
        btnNext.setOnClickListener(this)
        // Starts disabled because no one is selected yet.
        setEnableNextButton(false)

        adapter = CreateChatAdapter()
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(true)

        // The load is asynchronous, so text typed before it finishes is filtered against a list
        // that is still empty or partly filled.
        loadStudentFromChat()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Example: "  Ann " becomes "ann" and matches a student named "Joanne"; input that
                // trims to empty shows the whole list again.
                val searchText = s.toString().trim().toLowerCase()
                if (!TextUtils.isEmpty(searchText)) {
                    val students = ArrayList<User>()
                    for (student in studentList) {
                        // Every student must have a non-null name here, or the filter throws.
                        val studentName = student.name!!.toLowerCase()
                        if (studentName.contains(searchText)) {
                            students.add(student)
                        }
                    }
                    // Rebinding all rows keeps check marks correct, because onBindViewHolder reads
                    // them from savedStudentList rather than from the view.
                    adapter.setStudents(students)
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.setStudents(studentList)
                    adapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun loadStudentFromChat() {
        // Reads the current user's chats under newChats/<uid>, ordered by lastActiveReverse;
        // keepSynced keeps a local copy of that path fresh.
        val query: Query = db
            .child("newChats/" + MainActivity.uid!!)
            .orderByChild("lastActiveReverse")
        query.keepSynced(true)

        query
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // With no chats, setStudents is never called, and getItemCount reports zero
                    // because the adapter's list is still null.
                    if (!dataSnapshot.exists()) return
                    for (item in dataSnapshot.children) {
                        val chat = item.getValue(Chat::class.java)
                        // Group chats are skipped. A person who shares several one-to-one chats
                        // with the user is added once per chat.
                        if (!chat!!.isGroup) {
                            // Every member of a one-to-one chat except the current user and the admin account
                            chat.users!!
                                .keys
                                .forEach { userId ->
                                    if (userId != MainActivity.uid && userId != MessageFragment.ADMIN_UID) {
                                        // Builds a User holding only uid, name and imageUrl,
                                        // copied from the chat's users map entry for that id.
                                        val student = User()
                                        student.uid = userId
                                        student.name = chat.users!![userId]!!.name
                                        student.imageUrl = chat.users!![userId]!!.imageUrl
                                        studentList.add(student)
                                    }
                                }
                        }
                    }
                    adapter.setStudents(studentList)
                    adapter.notifyDataSetChanged()
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // On failure, the list stays as it was and only an OK dialog is shown.
                    Contextor.showOKDialog(this@ChooseStudentActivity, getString(R.string.alertSomethingWrong))
                }
            })
    }

    /**
     * Enables or disables the button and tints it to match: colorPrimary when enabled,
     * colorBtnDefault when disabled.
     */
    private fun setEnableNextButton(enabled: Boolean) {
        btnNext.isEnabled = enabled
        ViewCompat.setBackgroundTintList(
            btnNext, ContextCompat.getColorStateList(
                this,
                if (enabled) R.color.colorPrimary else R.color.colorBtnDefault
            )
        )
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnNext -> startActivityForResult(
                Intent(this, CreateChatActivity::class.java),
                REQUEST_CREATE_CHAT
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Both the request code and RESULT_OK must match; in that case the result Intent is
        // assumed to be non-null.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CREATE_CHAT) {
            if (data!!.getBooleanExtra("finish", false)) {
                finish()
            }
        }
    }

    override fun onCheckCheckbox(state: Boolean?, student: User?) {
        // Looks up the reported student by equality in studentList. The student must be present
        // there, because an index of -1 would make the lookups below throw.
        val studentIndex = studentList.indexOf(student)
        if (state!!) {
            // Adding only when absent keeps savedStudentList free of duplicates, so its size
            // counts distinct selections.
            if (savedStudentList.indexOf(studentList[studentIndex]) < 0) {
                savedStudentList.add(
                    studentList.get(
                        studentIndex
                    )
                )
            }
        } else {
            if (savedStudentList.indexOf(studentList[studentIndex]) > -1) {
                savedStudentList.remove(
                    studentList.get(
                        studentIndex
                    )
                )
            }
        }

        // A group can only be created with two or three selected students
        if (savedStudentList.size == 2 || savedStudentList.size == 3) setEnableNextButton(true)
        else setEnableNextButton(false)
    }

    inner class CreateChatAdapter : RecyclerView.Adapter<CreateChatAdapter.ViewHolder>() {
        /**
         * Stays null until the first setStudents call; getItemCount treats null as an empty list.
         */
        private var students: List<User>? = null

        override fun getItemCount(): Int {
            return students?.size ?: 0
        }

        /**
         * Stores the reference without copying, so when this is studentList itself, later
         * additions show up after the next notifyDataSetChanged.
         */
        fun setStudents(students: List<User>) {
            this.students = students
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_student_chat, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows are recycled, so the checkbox is set on every bind from membership in
            // savedStudentList; otherwise a reused row would keep the previous row's check state.
            holder.listView.bindModel(students!![position], pageName)
            val studentIndex =
                savedStudentList.indexOf(
                    students!![position]
                )
            holder.listView.setRecyclerCheckbox(studentIndex > -1)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal var listView: StudentListView

            init {
                // Wraps the inflated row so binding and checkbox updates go through
                // StudentListView.
                listView = StudentListView(itemView)
            }
        }

    }

}
