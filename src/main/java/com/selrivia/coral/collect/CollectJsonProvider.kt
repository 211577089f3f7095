/*
 * Returns one fixed JSON response text whose code is 200 and whose data array holds six message
 * objects. All six share the same base fields: msgID, name, time, userId and headerUrl. Each has a
 * different type value, from 1 to 6, and carries its own extra fields. Type 1 carries text. Type 2
 * carries fileName, fileSize and fileUrl. Type 3 carries imgUrl and type 4 carries videoUrl. Type
 * 5 carries audioUrl and duration, and type 6 carries a list of strings plus a title.
 */
package com.selrivia.coral.collect

internal object CollectJsonProvider : () -> String {
    override fun invoke(): String {
        // The same text comes back on every call. Numbers such as fileSize and duration are JSON
        // strings, so a parser must convert them itself.
        return "{\"code\":200,\"data\":[{\"msgID\":\"\",\"name\":\"发送人名字\",\"time\":\"2024年1月25日\",\"userId\":\"发送人id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":1,\"text\":\"发送人内容发送人内容发送人内容发送人内容发送人内容\"},{\"msgID\":\"144115384011814159-1721642866-3906251250\",\"name\":\"发送人名字\",\"time\":\"2024年1月18日\",\"userId\":\"发送人id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":2,\"fileName\":\"文件名.exe\",\"fileSize\":\"128kb\",\"fileUrl\":\"https://assets.example/sample/00001fbd4c714a1a/0/log/1721622594585.jpg\"},{\"msgID\":\"144115354687305779-1721911527-497760292\",\"name\":\"发送人名字\",\"time\":\"2024年1月16日\",\"userId\":\"发送人id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":3,\"imgUrl\":\"https://assets.example/sample/00001fbd4c714a1a/0/log/1721622594585.jpg\"},{\"msgID\":\"144115354687305779-1721915246-3821311375\",\"name\":\"发送人名字\",\"time\":\"2024年1月14日\",\"userId\":\"发送人id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":4,\"videoUrl\":\"https://assets.example/384_1721876790.mp4\"},{\"msgID\":\"144115384011814159-1721803309-136938599\",\"name\":\"发送人名字\",\"time\":\"2024年1月12日\",\"userId\":\"发送人id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":5,\"audioUrl\":\"https://assets.example/%E6%96%B0%E5%BD%95%E9%9F%B3%202.m4a\",\"duration\":\"34\"},{\"msgID\":\"144115384011814159-1721643165-3906251256\",\"name\":\"发送人名字或群组名字\",\"time\":\"2024年1月21日\",\"userId\":\"发送人id或群组id\",\"headerUrl\":\"https://assets.example/36e6be2b5332cd162dac0ec17a42e18e31c225beb1e8bbcebdc0515a0e44c671.jpg\",\"type\":6,\"list\":[\"示例用户:111\",\"示例用户:[文件]\",\"示例用户:[视频]\"],\"title\":\"发送人名字和发送人名字的聊天记录\"}]}"
    }
}
