// Stand-in for AndroidX Fragment's FragmentActivity (Google Maven only); no fragments are used.
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()
