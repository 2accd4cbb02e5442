{
 "programmes": [
  {
   "id": 101,
   "last_update_date": "2026-12-10",
   "path": "book_club.xml",
   "image": {
    "small": "https://podcast.broadcaster.example/podcast/img/cover_book_club.png",
    "medium": "https://podcast.broadcaster.example/podcast/img/cover_book_club.png",
    "large": "https://podcast.broadcaster.example/podcast/img/cover_book_club.png"
   },
   "type": "audio",
   "title": "Book Club"
  },
  {
   "id": 102,
   "last_update_date": "2026-12-17",
   "path": "writers_talk.xml",
   "image": {
    "small": "https://podcast.broadcaster.example/podcast/img/cover_writers_talk.png",
    "medium": "https://podcast.broadcaster.example/podcast/img/cover_writers_talk.png",
    "large": "https://podcast.broadcaster.example/podcast/img/cover_writers_talk.png"
   },
   "type": "audio",
   "title": "Writers Talk"
  }
 ],
 "total_page": 1,
 "last_update_time": 1765929600
}
