/*
 * Declares the fixed swazzle directives as untyped maps, each naming a target type under an
 * "interface" or "class" key and listing methods by name, JVM descriptor and Java source body.
 * Each body calls an Embrace hook with the method's arguments before the $.METHOD call with the
 * same arguments. The five maps are then wrapped as SwazzleDirective values in the public
 * swazzleDirectives set.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * The \$ escape in the key keeps Kotlin from templating, so the binary name View$OnClickListener
 * reaches the string, and this hook also receives the listener itself as this.
 */
private val VIEW_ONCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onClick",
            "signature" to "(Landroid/view/View;)V",
            "body" to 
                "public void onClick(android.view.View view) {" +
                "io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);" +
                "$.METHOD(view);" +
                "}"
        )
    )
)

/**
 * The descriptor ends in Z (boolean), so the body returns the $.METHOD result, letting the
 * original's boolean pass through after _preOnLongClick runs.
 */
private val VIEW_ONLONGCLICKLISTENER_DIRECTIVE = mapOf(
    "interface" to "android.view.View\$OnLongClickListener",
    "methods" to listOf(
        mapOf(
            "name" to "onLongClick",
            "signature" to "(Landroid/view/View;)Z",
            "body" to
                "public boolean onLongClick(android.view.View view) {" +
                "io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);" +
                "return \$.METHOD(view);" +
                "}"
        )
    )
)

/**
 * The descriptor lists three parameters (WebView, String, Bitmap) and V; the Java body declares
 * the same three in the same order so the hook and $.METHOD see matching arguments.
 */
private val WEBVIEW_CLIENT_DIRECTIVE = mapOf(
    "class" to "android.webkit.WebViewClient",
    "methods" to listOf(
        mapOf(
            "name" to "onPageStarted",
            "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
            "body" to
                "public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {" +
                "io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);" +
                "return \$.METHOD(view, url, favicon);" +
                "}"
        )
    )
)


/**
 * Besides a method, this directive has an init entry whose post-body block passes the builder to
 * _constructorOnPostBody; build() then calls _preBuild on that builder before $.METHOD returns the
 * client.
 */
private val OKHTTP_BUILDER_DIRECTIVE = mapOf(
        "class" to "okhttp3.OkHttpClient\$Builder",
        "init" to mapOf(
                "post-body" to "{" +
                        "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);" +
                        "}"
        ),
        "methods" to listOf(

                mapOf(
                        "name" to "build",
                        "signature" to "()Lokhttp3/OkHttpClient;",
                        "body" to "public okhttp3.OkHttpClient build() {" +
                                "io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._preBuild(this);" +
                                "return \$.METHOD();" +
                                "}"
                )
        )
)

/**
 * As in the WebViewClient directive, the hook receives only the method argument, not the service
 * instance.
 */
private val FCM_CLIENT_DIRECTIVE = mapOf(
    "class" to "com.google.firebase.messaging.FirebaseMessagingService",
    "methods" to listOf(
        mapOf(
            "name" to "onMessageReceived",
            "signature" to "(Lcom/google/firebase/messaging/RemoteMessage;)V",
            "body" to
                "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {" +
                "io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived(remoteMessage);" +
                "return \$.METHOD(remoteMessage);" +
                "}"
        )
    )

)

/**
 * Only maps wrapped here are exposed, so a new private directive map must also be added to this
 * set.
 */
val swazzleDirectives: Set<SwazzleDirective> = setOf(
    SwazzleDirective(VIEW_ONCLICKLISTENER_DIRECTIVE),
    SwazzleDirective(VIEW_ONLONGCLICKLISTENER_DIRECTIVE),
    SwazzleDirective(WEBVIEW_CLIENT_DIRECTIVE),
    SwazzleDirective(OKHTTP_BUILDER_DIRECTIVE),
    SwazzleDirective(FCM_CLIENT_DIRECTIVE)
)
